/*
 * Unchecked exception for refused role or permission checks, and for asking for the user when
 * nobody is logged in.
 */
package club.pritetro.lina.auth;

/**
 * 授权失败异常(403)
 */
public class AuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(final String message) {
		super(message);
	}
}
