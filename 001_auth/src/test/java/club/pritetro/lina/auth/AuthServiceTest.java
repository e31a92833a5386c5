/*
 * Tests DefaultAuthService and TokenAuthInterceptor together over Spring mock servlet objects,
 * with a random HS256 key and a HashMap-backed user store. JUnit creates a new instance per test
 * method, so each test starts from empty fields and logs alice in through the login helper. The
 * cases cover cookie attributes on login and logout, every place a token can be read from,
 * refresh-token fallback, and role and permission checks on a proxied controller.
 */
package club.pritetro.lina.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import club.pritetro.lina.auth.aop.Auth;
import club.pritetro.lina.auth.aop.TokenAuthInterceptor;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.CookieSettings;
import club.pritetro.lina.auth.service.UserDetailService;
import club.pritetro.lina.auth.service.impl.DefaultAuthService;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jose.jwk.JWK;

import jakarta.servlet.http.Cookie;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;

class AuthServiceTest {

	MockHttpServletRequest request = new MockHttpServletRequest();
	MockHttpServletResponse response = new MockHttpServletResponse();
	Map<String, AuthUser> users = new HashMap<>();
	/**
	 * Non-default names tk and rtk, plus an explicit domain and path, let the asserts tell these
	 * settings apart from the defaults that OidcTest relies on.
	 */
	CookieSettings settings = CookieSettings.builder().domain("example.org").path("/app").secure(true).httpOnly(true)
			.tokenCookieName("tk").refreshTokenCookieName("rtk").build();
	JWK jwk;
	JWTEncoder encoder;
	DefaultAuthService service;

	AuthServiceTest() throws Exception {
		// A 256-bit octet key with id kid, shared by this encoder and the decoder built below, so
		// only tokens from encoder verify.
		jwk = new OctetSequenceKeyGenerator(256).keyID("kid").generate();
		encoder = JWTEncoder.builder().jwk(jwk).algorithm(JWSAlgorithm.HS256).keyId("kid").build();
		// This store answers only by name; userByToken returns null for any token.
		UserDetailService store = new UserDetailService() {
			public AuthUser userByName(String name) {
				return users.get(name);
			}

			public AuthUser userByToken(String token) {
				return null;
			}

			public void save(AuthUser user) {
				users.put(user.getUserName(), user);
			}
		};
		service = new DefaultAuthService(encoder, JWTDecoder.builder().jwk(jwk).build(), store, settings, request, response);
	}

	/**
	 * Issues fresh access and refresh tokens for alice, attaches the given roles and permissions,
	 * and stores her through service.login, which the first test shows also writes the cookies.
	 */
	AuthUser login(List<String> roles, List<String> permissions) {
		return service.login(AuthUser.builder().userName("alice").token(service.token("alice"))
				.refreshToken(service.refreshToken("alice")).roles(roles).permissions(permissions).build());
	}

	@Test
	void loginSetsCookiesAndLogoutClearsThem() {
		AuthUser user = login(List.of(), List.of());
		assertThat(users).containsEntry("alice", user);
		Cookie token = response.getCookie("tk");
		assertThat(token.getValue()).isEqualTo(user.getToken());
		// Expected lifetimes are 30 minutes (1800 s) for the token cookie and, below, 60 minutes
		// (3600 s) for the refresh cookie.
		assertThat(token.getMaxAge()).isEqualTo(30 * 60);
		assertThat(token.getPath()).isEqualTo("/app");
		assertThat(token.getDomain()).isEqualTo("example.org");
		assertThat(token.getSecure() && token.isHttpOnly()).isTrue();
		assertThat(response.getCookie("rtk").getMaxAge()).isEqualTo(60 * 60);
		assertThat(response.getCookie("rtk").getValue()).isEqualTo(user.getRefreshToken());
		// Logout must be observed on an empty response, so the service is rebuilt around it with
		// the same decoder and store.
		response = new MockHttpServletResponse();
		service = new DefaultAuthService(encoder, service.jwtDecoder(), service.userDetailService(), settings, request, response);
		service.logout();
		// Max age 0 tells the browser to drop a cookie; containsExactly also pins the count at two
		// cookies.
		assertThat(response.getCookies()).extracting(Cookie::getMaxAge).containsExactly(0, 0);
	}

	@Test
	void userFromEverySource() {
		AuthUser user = login(List.of(), List.of());
		// Alice is stored, but this request carries no token yet, so the three accessors give
		// empty, an exception and null.
		assertThat(service.optionalUser()).isEmpty();
		assertThatThrownBy(service::user).isInstanceOf(AuthorizationException.class);
		assertThat(service.userName()).isNull();
		// The same token is then moved through a cookie, a raw Authorization header, a Bearer
		// header, a header named tk and a tk parameter, clearing the previous source each time.
		request.setCookies(new Cookie("tk", user.getToken()));
		// isSameAs shows the user is the stored object found by name, not one rebuilt from the
		// token.
		assertThat(service.user()).isSameAs(user);
		request.setCookies();
		request.addHeader("Authorization", user.getToken());
		assertThat(service.userName()).isEqualTo("alice");
		request.removeHeader("Authorization");
		request.addHeader("Authorization", "Bearer " + user.getToken());
		assertThat(service.user()).isSameAs(user);
		request.removeHeader("Authorization");
		request.addHeader("tk", user.getToken());
		assertThat(service.optionalUser()).contains(user);
		request.removeHeader("tk");
		request.setParameter("tk", user.getToken());
		assertThat(service.user()).isSameAs(user);
	}

	@Test
	void forgedOrExpiredTokenFallsBackToRefreshToken() throws Exception {
		login(List.of(), List.of());
		JWK other = new OctetSequenceKeyGenerator(256).generate();
		// Signed with an unrelated key, so verification fails; with no refresh token present, user
		// throws.
		request.setParameter("tk", JWTEncoder.builder().jwk(other).algorithm(JWSAlgorithm.HS256).build().token("bob"));
		assertThatThrownBy(service::user).isInstanceOf(AuthorizationException.class);
		// Expired one second ago for bob, paired with a valid refresh token for alice: the user
		// resolves to alice and a new tk cookie is written.
		request.setParameter("tk", encoder.token("bob", Map.of(), -1, TimeUnit.SECONDS));
		request.setParameter("rtk", encoder.refreshToken("alice"));
		response = new MockHttpServletResponse();
		// Rebuilt with an empty response, so the asserted tk cookie can only come from this
		// refresh.
		service = new DefaultAuthService(encoder, service.jwtDecoder(), service.userDetailService(), settings, request, response);
		assertThat(service.user().getUserName()).isEqualTo("alice");
		assertThat(response.getCookie("tk")).isNotNull();
		assertThat(service.userName()).isEqualTo("alice");
	}

	/**
	 * Class-level rule, ROLE with OR: either admin or ops opens any method that lacks its own
	 * Auth.
	 */
	@Auth(value = { "admin", "ops" }, type = Auth.AuthType.ROLE, logical = Auth.Logical.OR)
	public static class Controller {
		@GetMapping("/open")
		@Auth
		public String open() {
			return "open";
		}

		@GetMapping("/admin")
		public String admin() {
			return "admin";
		}

		// Method-level values read and write with the annotation's default type and logic; the
		// test below shows that permissions [read] fail and [read, write] pass.
		@GetMapping("/both")
		@Auth(value = { "read", "write" })
		public String both() {
			return "both";
		}

		// No mapping annotation, so the advisor does not match and this runs without any login.
		public String plain() {
			return "plain";
		}
	}

	@Test
	void interceptorChecksTokenAndAuth() {
		ProxyFactory factory = new ProxyFactory(new Controller());
		// The advisor only acts on calls made through the proxy returned below.
		factory.addAdvisor(new TokenAuthInterceptor(service, List.of("/open.*")));
		Controller controller = (Controller) factory.getProxy();
		// /open is exempt and the method's empty Auth cancels the class roles, so this call passes
		// without a token.
		request.setRequestURI("/open");
		assertThat(controller.open()).isEqualTo("open");
		request.setRequestURI("/admin");
		// /admin is not exempt and no token is sent, so the call is refused before the method
		// runs.
		assertThatThrownBy(controller::admin).isInstanceOf(AuthorizationException.class);
		// plain runs because the pointcut skips it.
		assertThat(controller.plain()).isEqualTo("plain");

		// Role ops satisfies the class OR, but permission read alone does not satisfy both.
		request.setParameter("tk", login(List.of("ops"), List.of("read")).getToken());
		assertThat(controller.admin()).isEqualTo("admin");
		assertThatThrownBy(controller::both).isInstanceOf(AuthorizationException.class).hasMessage("没有权限进行操作!");
		// Re-login replaces alice in the store while the request keeps the old token. Access then
		// follows the new roles and permissions, so the user is looked up by the token's subject.
		login(List.of("user"), List.of("read", "write"));
		assertThat(controller.both()).isEqualTo("both");
		assertThatThrownBy(controller::admin).isInstanceOf(AuthorizationException.class);
	}
}
