/*
 * HttpServletAuthService subclass that only supplies its collaborators: a JWT encoder and decoder,
 * a user store, cookie settings, and a servlet request and response. Each accessor returns the
 * constructor argument unchanged. An instance is therefore tied to the request and response
 * objects it was built with, and the tests build a new one whenever they swap the response.
 */
package club.pritetro.lina.auth.service.impl;

import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.service.CookieSettings;
import club.pritetro.lina.auth.service.HttpServletAuthService;
import club.pritetro.lina.auth.service.UserDetailService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

/**
 * 默认的Http请求鉴权服务, 令牌由本应用签发和校验
 */
@AllArgsConstructor
public class DefaultAuthService extends HttpServletAuthService {

	private final JWTEncoder jwtEncoder;

	private final JWTDecoder jwtDecoder;

	private final UserDetailService userDetailService;

	private final CookieSettings cookieSettings;

	/**
	 * Fixed for the object's life; to observe a fresh response, the tests construct a new service.
	 */
	private final HttpServletRequest request;

	private final HttpServletResponse response;

	@Override
	public HttpServletRequest getRequest() {
		return request;
	}

	@Override
	public HttpServletResponse getResponse() {
		return response;
	}

	@Override
	public UserDetailService userDetailService() {
		return userDetailService;
	}

	@Override
	public JWTEncoder jwtEncoder() {
		return jwtEncoder;
	}

	@Override
	public JWTDecoder jwtDecoder() {
		return jwtDecoder;
	}

	@Override
	public CookieSettings cookieSettings() {
		return cookieSettings;
	}
}
