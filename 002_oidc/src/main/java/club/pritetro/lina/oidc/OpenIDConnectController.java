/*
 * Web endpoints under /oauth2/oidc for the authorization-code flow. login answers 302 to the
 * provider's authorization page with a fresh random state. callback hands the provider's code and
 * state to the configured CallbackHanlder and returns whatever it builds. token lets a frontend
 * trade a code itself, storing the resulting user through AuthService.login.
 */
package club.pritetro.lina.oidc;

import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.oidc.callback.CallbackHanlder;
import club.pritetro.lina.oidc.service.OpenIDConnectService;

import java.net.URI;

import lombok.AllArgsConstructor;

import org.nutz.lang.random.R;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * OpenID Connect 登录入口
 */
@RestController
@AllArgsConstructor
@RequestMapping("/oauth2/oidc")
public class OpenIDConnectController {

	private final OpenIDConnectService openIDConnectService;

	@SuppressWarnings("rawtypes")
	private final CallbackHanlder callbackHanlder;

	private final AuthService authService;

	/**
	 * 跳转到提供方的授权页
	 */
	@GetMapping("/login")
	public ResponseEntity<Void> login() {
		return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(openIDConnectService.authorizationUrl(R.UU32())))
				.build();
	}

	/**
	 * 授权回调
	 */
	@GetMapping("/callback")
	public Object callback(@RequestParam("code") String code, @RequestParam(name = "state", required = false) String state) {
		// The raw handler type leaves the result unchecked; both handlers shown return a 302
		// response.
		return callbackHanlder.handle(code, state);
	}

	/**
	 * 前端用授权码换取令牌
	 */
	@GetMapping("/token")
	public AuthUser token(@RequestParam("code") String code) {
		// Same exchange as the cookie callback, but the user with its tokens is also sent back as
		// the response body.
		return authService.login(openIDConnectService.login(code));
	}
}
