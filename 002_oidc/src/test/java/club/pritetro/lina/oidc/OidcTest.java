/*
 * End-to-end tests of the OIDC module against an in-process JDK HttpServer on a random local port
 * that acts as the provider. It serves a discovery document pointing back at itself, a JWKS
 * holding RSA key k1, and a token endpoint that accepts only code=good. It also serves an IAM
 * user-info endpoint that verifies its token and counts calls. The tests cover JWKS decoders, IAM
 * user lookup and caching, the cacheable auth service with refresh fallback, and the code flow
 * with both callback handlers.
 */
package club.pritetro.lina.oidc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.CookieSettings;
import club.pritetro.lina.oidc.callback.CookieCallbackHanlder;
import club.pritetro.lina.oidc.callback.RedirctToFrontCallbackHanlder;
import club.pritetro.lina.oidc.event.OpenIDConnectLoginSuccessEvent;
import club.pritetro.lina.oidc.service.CacheableOpenIDConnectionAuthService;
import club.pritetro.lina.oidc.service.OpenIDConnectService;
import club.pritetro.lina.oidc.service.jwt.JwksJWTGenerator;
import club.pritetro.lina.oidc.service.jwt.RiemannJwtDecoder;
import club.pritetro.lina.oidc.service.user.IAMUserDetailService;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Runs against a small in-test OpenID provider with IAM user-info.
 */
class OidcTest {

	/**
	 * key and other share the id k1 but are different keys, so a token from other matches by id
	 * yet must fail the signature check.
	 */
	RSAKey key = new RSAKeyGenerator(2048).keyID("k1").generate();
	RSAKey other = new RSAKeyGenerator(2048).keyID("k1").generate();
	JWTEncoder encoder = JWTEncoder.builder().jwk(key).algorithm(JWSAlgorithm.RS256).keyId("k1").build();
	/**
	 * Counts user-info hits so the cache test can prove a repeated lookup stays local.
	 */
	AtomicInteger userInfoCalls = new AtomicInteger();
	/**
	 * Port 0 lets the system pick a free port; create already binds, so base can read the real
	 * port.
	 */
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	String base = "http://127.0.0.1:" + server.getAddress().getPort();
	MockHttpServletRequest request = new MockHttpServletRequest();
	MockHttpServletResponse response = new MockHttpServletResponse();

	OidcTest() throws Exception {
		// %1$s reuses base for all three endpoints.
		server.createContext("/.well-known/openid-configuration", ex -> send(ex, 200, String.format(
				"{\"authorization_endpoint\":\"%1$s/authorize\",\"token_endpoint\":\"%1$s/token\",\"jwks_uri\":\"%1$s/jwks\"}", base)));
		server.createContext("/jwks", ex -> send(ex, 200, new JWKSet(key).toString()));
		server.createContext("/token", ex -> {
			// Any other code gets 400 with an empty JSON object, which OpenIDConnectService.login
			// turns into AuthorizationException.
			boolean good = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("code=good");
			send(ex, good ? 200 : 400, good ? String.format("{\"access_token\":\"%s\",\"refresh_token\":\"%s\"}",
					encoder.token("alice"), encoder.refreshToken("alice")) : "{}");
		});
		server.createContext("/api/open/c1/user-info", ex -> {
			userInfoCalls.incrementAndGet();
			// Everything after the leading token= in the query is taken as the token.
			String token = ex.getRequestURI().getQuery().substring("token=".length());
			String user = JWTDecoder.builder().jwk(key).build().verifiedSubject(token);
			// A token that fails verification gives a null subject and a 401; roles are always
			// [user] and the token is echoed back.
			send(ex, user == null ? 401 : 200, String.format("{\"userName\":\"%s\",\"token\":\"%s\",\"roles\":[\"user\"]}", user, token));
		});
		// Started in the constructor, so each test gets its own server; stop shuts it with no
		// delay.
		server.start();
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The exact byte length is sent before the body, and close ends the exchange.
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/**
	 * init loads the key set up front, unlike the decoders created inline further down.
	 */
	JwksJWTGenerator decoder() {
		JwksJWTGenerator decoder = new JwksJWTGenerator(base + "/jwks");
		decoder.init();
		return decoder;
	}

	IAMUserDetailService users() {
		// %s is filled with the client id c1, reaching /api/open/c1/user-info.
		return new IAMUserDetailService(base + "/api/open/%s/user-info", "c1");
	}

	@Test
	void jwksDecoderVerifiesOnlyGoodTokens() throws Exception {
		JwksJWTGenerator decoder = decoder();
		assertThat(decoder.verify(encoder.token("alice"))).isTrue();
		assertThat(decoder.verifiedSubject(encoder.token("alice"))).isEqualTo("alice");
		RSAKey unknown = new RSAKeyGenerator(2048).keyID("k2").generate();
		// k2 is not in the served key set, so no key is found for it.
		assertThat(decoder.verify(JWTEncoder.builder().jwk(unknown).algorithm(JWSAlgorithm.RS256).keyId("k2").build().token("alice"))).isFalse();
		// Right id k1 but a different key, so the signature fails.
		assertThat(decoder.verify(JWTEncoder.builder().jwk(other).algorithm(JWSAlgorithm.RS256).keyId("k1").build().token("alice"))).isFalse();
		String expired = encoder.token("alice", Map.of(), -1, TimeUnit.SECONDS);
		assertThat(decoder.verify(expired)).isFalse();
		// An expired token also gives a null subject rather than the stale name.
		assertThat(decoder.subject(expired)).isNull();
		// jwks not loaded at startup: loaded when a token comes, or the token is refused
		assertThat(new JwksJWTGenerator(base + "/jwks").subject(encoder.token("alice"))).isEqualTo("alice");
		assertThat(new JwksJWTGenerator(base + "/none").subject(encoder.token("alice"))).isNull();
		// /none has no handler, so no key set can load and the token is refused.
		assertThat(new RiemannJwtDecoder(base + "/jwks").subject(encoder.token("alice"))).isEqualTo("alice");
		assertThat(new RiemannJwtDecoder(base + "/none").subject(encoder.token("alice"))).isNull();
	}

	@Test
	void iamUserServiceCachesUsersAndRefusesBadAnswers() {
		IAMUserDetailService users = users();
		String token = encoder.token("alice");
		// The user is built from the user-info reply, including the echoed token.
		assertThat(users.userByToken(token)).extracting(AuthUser::getUserName, AuthUser::getToken).containsExactly("alice", token);
		assertThat(users.userByToken(token).getRoles()).containsExactly("user");
		// Two lookups and one server call: the second was served from the cache.
		assertThat(userInfoCalls).hasValue(1);
		// bob's expired token makes user-info answer 401, surfaced as AuthorizationException.
		assertThatThrownBy(() -> users.userByToken(encoder.token("bob", Map.of(), -1, TimeUnit.SECONDS)))
				.isInstanceOf(AuthorizationException.class);
		AuthUser saved = AuthUser.builder().userName("carol").build();
		// save and userByName need no server and hand back the stored object itself.
		users.save(saved);
		assertThat(users.userByName("carol")).isSameAs(saved);
		// A second IAMUserDetailService in the service package; after a token lookup, the user can
		// also be found by name, token included.
		club.pritetro.lina.oidc.service.IAMUserDetailService tokenUsers = new club.pritetro.lina.oidc.service.IAMUserDetailService(
				base + "/api/open/%s/user-info", "c1");
		assertThat(tokenUsers.userByToken(token).getUserName()).isEqualTo("alice");
		assertThat(tokenUsers.userByName("alice").getToken()).isEqualTo(token);
	}

	@Test
	void cacheableAuthServiceResolvesUsers() {
		CacheableOpenIDConnectionAuthService service = new CacheableOpenIDConnectionAuthService(decoder(), new CookieSettings(),
				request, response, users());
		// No cookie yet, so user throws.
		assertThatThrownBy(service::user).isInstanceOf(AuthorizationException.class);
		// Default cookie settings read the access token from a cookie named token.
		request.setCookies(new Cookie("token", encoder.token("alice")));
		assertThat(service.user().getUserName()).isEqualTo("alice");
		String refresh = encoder.refreshToken("bob");
		// Expired access token with a valid refresh token for bob: the user resolves to bob and
		// new token and refreshToken cookies are written.
		request.setCookies(new Cookie("token", encoder.token("bob", Map.of(), -1, TimeUnit.SECONDS)), new Cookie("refreshToken", refresh));
		assertThat(service.user().getUserName()).isEqualTo("bob");
		assertThat(response.getCookie("token").getValue()).isNotBlank();
		assertThat(response.getCookie("refreshToken")).isNotNull();
	}

	@Test
	void signInWithCodeAndCallbacks() {
		// Construction already fetches the discovery document from the local server.
		OpenIDConnectService service = new OpenIDConnectService(base + "/.well-known/openid-configuration", "c1", "secret",
				"http://app/oauth2/oidc/callback");
		List<Object> events = new ArrayList<>();
		// events::add serves as the publisher, so every published event can be inspected.
		service.setApplicationEventPublisher(events::add);
		Map<String, String> query = UriComponentsBuilder.fromUriString(service.authorizationUrl("s1")).build().getQueryParams()
				.toSingleValueMap();
		assertThat(query).containsEntry("client_id", "c1").containsEntry("state", "s1").containsEntry("scope", "openid")
				.containsEntry("response_type", "code").containsEntry("redirect_uri", "http://app/oauth2/oidc/callback");
		AuthUser user = service.login("good");
		assertThat(user.getUserName()).isEqualTo("alice");
		// Both tokens were signed with the provider's key, so both verify against its JWKS.
		assertThat(decoder().verify(user.getToken()) && decoder().verify(user.getRefreshToken())).isTrue();
		// Exactly one event, carrying the very user that was returned.
		assertThat(events).singleElement().isInstanceOfSatisfying(OpenIDConnectLoginSuccessEvent.class,
				e -> assertThat(e.getAuthUser()).isSameAs(user));
		// A bad code gets 400 from the token endpoint, so login throws before any event is
		// published.
		assertThatThrownBy(() -> service.login("bad")).isInstanceOf(AuthorizationException.class);

		// The decoder from createDecoder reads the local jwks_uri, and cookies go to the shared
		// mock response.
		CacheableOpenIDConnectionAuthService auth = new CacheableOpenIDConnectionAuthService(service.createDecoder(),
				new CookieSettings(), request, response, users());
		// Trades the good code, logs in through auth, and answers 302 to /home with a token cookie
		// set.
		ResponseEntity<Void> cookie = new CookieCallbackHanlder("/home", service, auth).handle("good", "s1");
		assertThat(cookie.getStatusCode().value()).isEqualTo(302);
		assertThat(cookie.getHeaders().getLocation()).hasToString("/home");
		assertThat(response.getCookie("token").getValue()).isNotBlank();
		// No server call is made; this handler only builds the redirect.
		ResponseEntity<Void> front = new RedirctToFrontCallbackHanlder("http://front/done").handle("c", "s1");
		assertThat(front.getHeaders().getLocation()).hasToString("http://front/done?code=c&state=s1");
	}
}
