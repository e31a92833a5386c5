/*
 * Finishes sign-in on the server. It trades the code through OpenIDConnectService, passes the user
 * to AuthService.login, which the tests show sets the token cookie, then redirects with 302 to the
 * fixed success page.
 */
package club.pritetro.lina.oidc.callback;

import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.oidc.service.OpenIDConnectService;

import java.net.URI;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * 后端换取令牌并写入 Cookie, 然后跳转到成功页
 */
@AllArgsConstructor
public class CookieCallbackHanlder implements CallbackHanlder<ResponseEntity<Void>> {

	private final String successPage;

	private final OpenIDConnectService openIDConnectService;

	private final AuthService authService;

	@Override
	public ResponseEntity<Void> handle(String code, String state) {
		// If the exchange throws, login is never called and no redirect is produced.
		authService.login(openIDConnectService.login(code));
		return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(successPage)).build();
	}
}
