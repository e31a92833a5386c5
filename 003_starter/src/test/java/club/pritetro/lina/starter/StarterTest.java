/*
 * Boots the starter with a minimal app and MockMvc, and checks tokens and roles, the exception
 * handler and its webhook, the address filters, pool meters, chain health and upload checks. A
 * local HttpServer on an ephemeral port serves the webhook and a healthy downstream check. A fresh
 * key-store path forces a new key store to be generated. The App beans supply in-memory users, a
 * Druid pool on in-memory H2, an HTTP connection pool and an APM listener that records each log.
 * The static posts, users and records are shared by all tests in the class.
 */
package club.pritetro.lina.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import club.pritetro.lina.apm.APMLog;
import club.pritetro.lina.apm.event.APMEventListener;
import club.pritetro.lina.auth.AuthenticationException;
import club.pritetro.lina.auth.aop.Auth;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.UserDetailService;
import club.pritetro.lina.starter.exception.BizException;
import club.pritetro.lina.starter.file.FileTypeValidator;
import club.pritetro.lina.starter.monitor.MonitorConfigurationProperties.Chain.Service;
import club.pritetro.lina.starter.monitor.health.ChainHealthIndicator;
import club.pritetro.lina.starter.monitor.health.HealthChecker;

import com.alibaba.druid.pool.DruidDataSource;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.validation.Valid;
import jakarta.validation.ValidationException;
import jakarta.validation.constraints.NotBlank;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = StarterTest.App.class, properties = { "spring.application.name=demo",
		"lina.auth.without-authentication-url-regulars=/open/.*,/,/actuator.*", "lina.index.url=/home",
		"lina.allowed.whites[0].url=/open/biz", "lina.allowed.whites[0].cidr=10.0.0.0/8", "lina.monitor.druid.enabled=true",
		"lina.monitor.http.enabled=true", "lina.monitor.security.allow-private=false", "lina.monitor.security.ip-whitelist=192.168.1.0/24" })
@AutoConfigureMockMvc
class StarterTest {

	static HttpServer server;
	static List<String> posts = new CopyOnWriteArrayList<>();
	// Unique per run under the temp directory, so the file does not exist yet and the key store
	// must be generated.
	static String keyStore = new File(System.getProperty("java.io.tmpdir"), "lina-starter-test-" + System.nanoTime() + ".jwks").getPath();

	// Runs before the context is built, so the server is already listening and its port is known
	// when the webhook and key-store suppliers are read.
	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each webhook body so a test can see what the exception listener posted; a length
		// of -1 sends an empty response.
		server.createContext("/webhook", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		// Always answers 200 with no body, giving the chain check a service that is up.
		server.createContext("/up", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		registry.add("lina.exception.listener.wechat.webhook", () -> base() + "/webhook");
		registry.add("lina.auth.jwt.key-store-path", () -> keyStore);
	}

	static String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		// Removes the generated key store so the next run starts without one.
		new File(keyStore).delete();
	}

	public record Body(@NotBlank String name) {
	}

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import(Api.class)
	static class App {
		/**
		 * Users are looked up by name only, and userByToken returns null; records collects every
		 * APMLog the recording listener receives.
		 */
		static Map<String, AuthUser> users = new ConcurrentHashMap<>();
		static List<APMLog> records = new CopyOnWriteArrayList<>();

		@Bean
		UserDetailService userDetailService() {
			return new UserDetailService() {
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
		}

		/**
		 * Bean named dataSource, which poolMetersAreRegistered expects as the name tag on the
		 * Druid gauges.
		 */
		@Bean
		DruidDataSource dataSource() {
			DruidDataSource dataSource = new DruidDataSource();
			dataSource.setUrl("jdbc:h2:mem:test");
			return dataSource;
		}

		@Bean
		PoolingHttpClientConnectionManager connectionManager() {
			return new PoolingHttpClientConnectionManager();
		}

		@Bean
		APMEventListener recordingListener() {
			return new APMEventListener() {
				public void handle(APMLog log) {
					records.add(log);
				}
			};
		}
	}

	// /me and /admin need a token; each /open endpoint throws one exception type that the handler
	// maps.
	@RestController
	static class Api {
		@Autowired
		AuthService authService;

		@GetMapping("/me")
		AuthUser me() {
			return authService.user();
		}

		@GetMapping("/admin")
		@Auth(value = "admin", type = Auth.AuthType.ROLE)
		String admin() {
			return "admin";
		}

		@GetMapping("/open/biz")
		String biz() {
			// The message is formatted, so the expected body message has 3 in place of %d.
			throw BizException.create("库存不足: %d", 3);
		}

		@GetMapping("/open/validation")
		String validation() {
			throw new ValidationException("bad");
		}

		@PostMapping("/open/valid")
		String valid(@Valid @RequestBody Body body) {
			return body.name();
		}

		@GetMapping("/open/authn")
		String authn() {
			throw new AuthenticationException("");
		}

		@GetMapping("/open/boom")
		String boom() {
			throw new IllegalStateException("secret detail");
		}
	}

	@Autowired
	MockMvc mvc;
	@Autowired
	JWTEncoder encoder;
	@Autowired
	JWTDecoder decoder;
	@Autowired
	MeterRegistry registry;
	@Autowired
	FileTypeValidator fileTypeValidator;

	@Test
	void keyStoreIsCreatedAndTokensVerify() {
		assertThat(new File(keyStore)).exists();
		// A token encoded for alice decodes back to subject alice with the generated keys.
		assertThat(decoder.verifiedSubject(encoder.token("alice"))).isEqualTo("alice");
	}

	@Test
	void protectedEndpointsNeedTokenAndRoles() throws Exception {
		// Without an Authorization header the request is refused with 403 and a JSON body.
		mvc.perform(get("/me")).andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value(403))
				.andExpect(jsonPath("$.message").value("用户未登录!"));
		App.users.put("alice", AuthUser.builder().userName("alice").roles(List.of("user")).build());
		String token = encoder.token("alice");
		// The raw token goes in the Authorization header with no prefix.
		mvc.perform(get("/me").header("Authorization", token)).andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("alice"));
		// The APM listener saw this call together with the authenticated user.
		assertThat(App.records).anyMatch(r -> "/me".equals(r.getUrl()) && "alice".equals(r.getUser()));
		// alice has only the role user, so the ROLE check for admin refuses her.
		mvc.perform(get("/admin").header("Authorization", token)).andExpect(status().isForbidden())
				.andExpect(jsonPath("$.message").value("没有权限进行操作!"));
		// / is open and redirects to lina.index.url.
		mvc.perform(get("/")).andExpect(status().isFound()).andExpect(header().string("Location", "/home"));
	}

	@Test
	void exceptionHandlerAnswersAndPostsOnlyUnexpectedErrors() throws Exception {
		Object[][] cases = { { get("/open/biz").with(ip("10.1.2.3")), 500, "库存不足: 3" }, { get("/open/validation"), 400, "请求参数校验不通过" },
				{ post("/open/valid").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\"}"), 400, "请求参数不正确" },
				{ get("/open/authn"), 401, "身份认证失败!" }, { get("/open/boom"), 500, "服务器发生错误,请稍后再试!" } };
		for (Object[] c : cases) {
			mvc.perform((MockHttpServletRequestBuilder) c[0]).andExpect(status().is((int) c[1]))
					.andExpect(jsonPath("$.code").value(c[1])).andExpect(jsonPath("$.message").value(c[2]));
		}
		// Of the five errors only the unexpected IllegalStateException is posted, with its type,
		// the application name and its raw message. posts is shared, so an unexpected error in any
		// other test would make singleElement fail.
		assertThat(posts).singleElement().asString().contains("IllegalStateException", "demo", "secret detail");
	}

	// Sets the servlet remote address, which Ips.getIP falls back to when no forwarding headers
	// are present.
	static org.springframework.test.web.servlet.request.RequestPostProcessor ip(String address) {
		return request -> {
			request.setRemoteAddr(address);
			return request;
		};
	}

	@Test
	void filtersAllowAndRefuseByAddress() throws Exception {
		mvc.perform(get("/open/biz")).andExpect(status().isForbidden());
		mvc.perform(get("/actuator/health")).andExpect(status().isForbidden());
		mvc.perform(get("/actuator/health").with(ip("192.168.1.7"))).andExpect(status().isOk());
	}

	@Test
	void poolMetersAreRegistered() {
		// The data source bean sets no maximum, so 8 is Druid's default maxActive; the connection
		// manager's meters carry pool=default.
		assertThat(registry.get("druid.connections.max").tag("name", "dataSource").gauge().value()).isEqualTo(8);
		assertThat(registry.get("httpcomponents.httpclient.pool.total.max").tag("pool", "default").gauge().value()).isPositive();
	}

	@Test
	@SuppressWarnings("unchecked")
	void chainHealthIsUpOnlyWhenEveryServiceAnswers() {
		// up probes base() + /up through the CUSTOMER path; down points at port 1 with the default
		// HEALTH endpoint, which the test expects to fail.
		Service up = new Service();
		up.setName("self");
		up.setDomain(base());
		up.setEndpoint(Service.Endpoint.CUSTOMER);
		up.setCustomerCheckUrl("/up");
		Service down = new Service();
		down.setName("gone");
		down.setDomain("http://127.0.0.1:1");
		HealthChecker checker = new HealthChecker(new RestTemplate());
		ChainHealthIndicator indicator = new ChainHealthIndicator(List.of(up), 60, checker);
		// After one run of healthCheckTask in which every service answers, the chain is UP.
		indicator.healthCheckTask();
		assertThat(indicator.health().getStatus()).isEqualTo(Status.UP);
		// Adding one failing service turns the whole chain DOWN, and that service's details record
		// its status and a time.
		indicator = new ChainHealthIndicator(List.of(up, down), 60, checker);
		indicator.healthCheckTask();
		assertThat(indicator.health().getStatus()).isEqualTo(Status.DOWN);
		assertThat((Map<String, Object>) indicator.health().getDetails().get("gone")).containsEntry("status", "DOWN").containsKey("time");
		// asked before the first run ends, with a check that throws (domain without scheme)
		down.setDomain("127.0.0.1:1");
		ChainHealthIndicator started = new ChainHealthIndicator(List.of(up, down), 60, checker);
		started.init();
		// assertTimeoutPreemptively fails if health() blocks for 10 seconds, so it must answer
		// DOWN without waiting for the first run.
		assertThat(assertTimeoutPreemptively(Duration.ofSeconds(10), started::health).getStatus()).isEqualTo(Status.DOWN);
	}

	@Test
	void fileTypeValidatorChecksContentAndSize() throws Exception {
		// A 16-byte header that the validator is expected to accept for a.png.
		byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R' };
		assertThat(fileTypeValidator.validate(new MockMultipartFile("f", "a.png", null, png))).isTrue();
		// Same file name with text content is rejected, so the check reads the bytes and not only
		// the extension.
		assertThat(fileTypeValidator.validate(new MockMultipartFile("f", "a.png", null, "plain text".getBytes()))).isFalse();
		// 1048577 is 1024 × 1024 + 1; the accepted header padded to that size is still rejected.
		byte[] big = new byte[1048577];
		System.arraycopy(png, 0, big, 0, png.length);
		assertThat(fileTypeValidator.validate(new MockMultipartFile("f", "a.png", null, big))).isFalse();
	}
}
