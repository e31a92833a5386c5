/*
 * Unchecked business-error exception, created only through its formatting factory.
 */
package club.pritetro.lina.starter.exception;

public class BizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private BizException(final String message) {
		super(message);
	}

	private BizException() {

	}

	/**
	 * The message is a String.format pattern, so a literal % must be doubled.
	 */
	public static BizException create(final String message, final Object... args) {
		return new BizException(String.format(message, args));
	}
}
