/*
 * Client side of the OpenID Connect authorization-code flow, driven by the provider's discovery
 * document. The constructor fetches that document once over HTTP, so building the service needs
 * the provider reachable and fails on a non-OK reply. authorizationUrl, login and createDecoder
 * then read the authorization, token and jwks endpoints from it. login trades a code for tokens,
 * takes the user name from the access token's subject and, when a publisher has been set,
 * announces the login as an event.
 */
package club.pritetro.lina.oidc.service;

import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.oidc.event.OpenIDConnectLoginSuccessEvent;
import club.pritetro.lina.oidc.service.jwt.JwksJWTGenerator;

import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * OpenID Connect 授权码流程服务
 */
public class OpenIDConnectService implements ApplicationEventPublisherAware {

	private final String clientId;

	private final String clientSecret;

	private final String redirectUrl;

	/**
	 * 发现文档(/.well-known/openid-configuration)
	 */
	private final NutMap discovery;

	/**
	 * Set by Spring through ApplicationEventPublisherAware after construction, or by hand in
	 * tests; while it is null, login skips the event.
	 */
	private ApplicationEventPublisher applicationEventPublisher;

	public OpenIDConnectService(String discoveryUrl, String clientId, String clientSecret, String redirectUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUrl = redirectUrl;
		// Five-second timeout; a non-OK status aborts construction with the URL and status in the
		// message.
		Response response = Http.get(discoveryUrl, 5 * 1000);
		if (!response.isOK()) {
			throw Lang.makeThrow("读取OpenID发现文档失败: %s 状态码:%d", discoveryUrl, response.getStatus());
		}
		this.discovery = Json.fromJson(NutMap.class, response.getContent());
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * 授权地址
	 *
	 * @param state 防伪随机串
	 */
	public String authorizationUrl(String state) {
		// Requests the code response type with the openid scope only. encode() escapes what the
		// query cannot hold, and the test reads client_id, state, scope, response_type and
		// redirect_uri back unchanged.
		return UriComponentsBuilder.fromUriString(discovery.getString("authorization_endpoint"))
				.queryParam("response_type", "code")
				.queryParam("scope", "openid")
				.queryParam("client_id", clientId)
				.queryParam("redirect_uri", redirectUrl)
				.queryParam("state", state)
				.encode()
				.toUriString();
	}

	/**
	 * 用授权码换取令牌, 得到登录用户并发布登录成功事件
	 */
	public AuthUser login(String code) {
		// Posts the code with the client credentials and the same redirect URI that was sent in
		// the authorization request, again with a five-second timeout.
		Response response = Http.post2(discovery.getString("token_endpoint"),
				NutMap.NEW().addv("grant_type", "authorization_code").addv("code", code).addv("redirect_uri", redirectUrl)
						.addv("client_id", clientId).addv("client_secret", clientSecret),
				5 * 1000);
		// Any non-OK reply, such as the 400 the test provider gives for an unknown code, becomes
		// AuthorizationException.
		if (!response.isOK()) {
			throw Lang.makeThrow(AuthorizationException.class, "授权码无效!");
		}
		NutMap tokens = Json.fromJson(NutMap.class, response.getContent());
		try {
			String accessToken = tokens.getString("access_token");
			// The user name is the access token's sub claim, so the provider must issue JWT access
			// tokens; anything else throws ParseException.
			AuthUser user = AuthUser.builder()
					.userName(SignedJWT.parse(accessToken).getJWTClaimsSet().getSubject())
					.token(accessToken)
					.refreshToken(tokens.getString("refresh_token"))
					.build();
			// The event carries the same object that is returned.
			if (applicationEventPublisher != null) {
				applicationEventPublisher.publishEvent(new OpenIDConnectLoginSuccessEvent(user));
			}
			return user;
		} catch (ParseException e) {
			// ParseException is checked, so it is rethrown wrapped as unchecked.
			throw Lang.wrapThrow(e);
		}
	}

	/**
	 * 依据提供方的 jwks_uri 校验令牌的解码器
	 */
	public JWTDecoder createDecoder() {
		// A new decoder on each call, built from jwks_uri; the tests show such a decoder fetches
		// the key set when a token first arrives.
		return new JwksJWTGenerator(discovery.getString("jwks_uri"));
	}
}
