/*
 * Unchecked exception carrying only a message, used when a request fails authentication.
 */
package club.pritetro.lina.auth;

/**
 * 认证失败异常(401)
 */
public class AuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(final String message) {
		super(message);
	}
}
