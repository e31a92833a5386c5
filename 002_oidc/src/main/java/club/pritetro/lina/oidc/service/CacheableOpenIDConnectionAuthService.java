/*
 * Resolves the current request's user from a JWT access token or refresh token, using the injected
 * decoder and user lookup service. user() tries the access token's subject first. When that
 * subject is blank, it falls back to tryRefreshToken, which looks the user up by the refresh token
 * and passes them to the inherited login. Request and response are fixed at construction, so each
 * instance is bound to a single request/response pair.
 */
package club.pritetro.lina.oidc.service;

import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.CookieSettings;
import club.pritetro.lina.auth.service.HttpServletAuthService;
import club.pritetro.lina.auth.service.UserDetailService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

/**
 * Http请求鉴权服务
 *
 */
@AllArgsConstructor
public class CacheableOpenIDConnectionAuthService extends HttpServletAuthService {

	/**
	 * Jwt解码器
	 */
	private final JWTDecoder jwtDecoder;

	private final CookieSettings cookieSettings;

	private final HttpServletRequest request;

	private final HttpServletResponse response;

	private final UserDetailService userDetailService;

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	@Override
	public UserDetailService userDetailService() {
		return userDetailService;
	}

	@Override
	public CookieSettings cookieSettings() {
		return cookieSettings;
	}

	@Override
	public JWTEncoder jwtEncoder() {
		return null;
	}

	@Override
	public AuthUser user() {
		String token = token();
		String refreshToken = refreshToken();
		// Proceeds when either token is non-blank, so a request carrying only a refresh token
		// still reaches the subject check below.
		if (!Strings.isBlank(token) || !Strings.isBlank(refreshToken)) {
			var userName = subject(token);
			// 1.token解析失败需要尝试用refreshToken;
			if (Strings.isBlank(userName)) {
				return tryRefreshToken(refreshToken);
			} else {
				// A non-blank subject means the access token decoded; the user is then looked up
				// by that same token, not by the subject.
				return userDetailService().userByToken(token);
			}
		} else {
			throw Lang.makeThrow(AuthorizationException.class, "用户未登录!");
		}
	}

	public AuthUser tryRefreshToken(String refreshToken) {
		var userName = subject(refreshToken);
		if (!Strings.isBlank(userName)) {
			// The user is looked up by the refresh token and handed to the inherited login, whose
			// result becomes the current user.
			AuthUser user = userDetailService().userByToken(refreshToken);
			return login(user);
		}
		throw Lang.makeThrow(AuthorizationException.class, "Token已过期!");
	}

	@Override
	public JWTDecoder jwtDecoder() {
		return jwtDecoder;
	}

}
