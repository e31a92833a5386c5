/*
 * Runs APMInterceptor through Spring ProxyFactory proxies. The publisher is an event list, the
 * user is always alice, and the URI, headers and address come from the mock request. Tests check
 * what a controller call and a failing call record, that an annotation pointcut picks only @APM
 * methods and parses the user agent, the order Ips.getIP uses to choose the client address, and
 * the output of both listeners. JUnit makes a new instance for each test, so request and events
 * start empty.
 */
package club.pritetro.lina.apm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import club.pritetro.lina.apm.event.APMEvent;
import club.pritetro.lina.apm.event.DefaultLogAPMEventListener;
import club.pritetro.lina.apm.event.WechatWorkRobotAPMEventListener;
import club.pritetro.lina.utils.Ips;
import club.pritetro.lina.utils.ua.UserAgents;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.nutz.json.Json;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RestController;

@ExtendWith(OutputCaptureExtension.class)
class ApmTest {

	static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

	@RestController
	public static class Controller {
		public String hello(String name) {
			return "hello " + name;
		}

		public String fail() {
			throw new IllegalStateException("boom");
		}
	}

	public static class Service {
		@APM
		public String traced() {
			return "traced";
		}

		public String untraced() {
			return "untraced";
		}
	}

	MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hello");
	List<APMEvent> events = new ArrayList<>();

	@SuppressWarnings("unchecked")
	<T> T proxy(T target, String expression, boolean parseUA) {
		APMPointcut pointcut = new APMPointcut();
		pointcut.setExpression(expression);
		// The publisher lambda stores each event, so events holds the logs in call order.
		APMInterceptor interceptor = new APMInterceptor(e -> events.add((APMEvent) e), () -> "alice", request::getRequestURI,
				() -> UserAgents.instance().userAgentHeaders(request), parseUA, () -> Ips.getIP(request));
		ProxyFactory factory = new ProxyFactory(target);
		// A class-based proxy, because the targets implement no interface.
		factory.setProxyTargetClass(true);
		factory.addAdvisor(new DefaultPointcutAdvisor(pointcut, interceptor));
		return (T) factory.getProxy();
	}

	@Test
	void restControllerCallsAreRecorded() {
		request.addHeader("User-Agent", CHROME);
		request.setRemoteAddr("10.0.0.9");
		Controller controller = proxy(new Controller(), "@within(org.springframework.web.bind.annotation.RestController)", false);
		assertThat(controller.hello("bob")).isEqualTo("hello bob");
		// The exception still reaches the caller, and a second event records it.
		assertThatThrownBy(controller::fail).isInstanceOf(IllegalStateException.class).hasMessage("boom");
		assertThat(events).hasSize(2);
		APMLog ok = events.get(0).getLog();
		// ip comes from the remote address because no forwarding headers are set.
		assertThat(ok).extracting("url", "user", "ip", "className", "methodName", "success")
				.containsExactly("/hello", "alice", "10.0.0.9", Controller.class.getName(), "hello", true);
		assertThat(ok.getArgs()).containsExactly("bob");
		// parseUA is false here, so the raw header map is stored unchanged.
		assertThat(ok.getUserAgent()).containsEntry("User-Agent", CHROME);
		assertThat(ok.getDuration()).isNotNegative();
		assertThat(ok.getStartTime()).isNotNull();
		APMLog failed = events.get(1).getLog();
		assertThat(failed).extracting("methodName", "success", "exception", "message")
				.containsExactly("fail", false, IllegalStateException.class.getName(), "boom");
	}

	@Test
	void apmAnnotatedMethodsAreRecordedWithParsedUserAgent() {
		request.addHeader("User-Agent", CHROME);
		Service service = proxy(new Service(), "@within(club.pritetro.lina.apm.APM) || @annotation(club.pritetro.lina.apm.APM)", true);
		// Neither untraced nor its class carries @APM, so this call is not recorded.
		assertThat(service.untraced()).isEqualTo("untraced");
		assertThat(service.traced()).isEqualTo("traced");
		assertThat(events).hasSize(1);
		assertThat(events.get(0).getLog().getMethodName()).isEqualTo("traced");
		// parseUA is true, so the stored map holds parsed keys such as browser and os in place of
		// the raw header.
		assertThat(events.get(0).getLog().getUserAgent().get("browser")).startsWith("Chrome 120");
		assertThat(events.get(0).getLog().getUserAgent().get("os")).startsWith("Windows");
	}

	@Test
	void clientIpPrefersForwardedThenRealIp() {
		// The priority shown is the first X-Forwarded-For entry, then X-Real-IP, then the remote
		// address.
		request.setRemoteAddr("10.0.0.1");
		assertThat(Ips.getIP(request)).isEqualTo("10.0.0.1");
		request.addHeader("X-Real-IP", "10.0.0.2");
		assertThat(Ips.getIP(request)).isEqualTo("10.0.0.2");
		request.addHeader("X-Forwarded-For", "10.0.0.3, 10.0.0.4");
		assertThat(Ips.getIP(request)).isEqualTo("10.0.0.3");
	}

	@Test
	void listenersWriteAndPost(CapturedOutput output) throws Exception {
		// A minimal log with a start time, which the robot message formats.
		APMLog log = APMLog.builder().url("/hello").user("alice").startTime(Times.now()).methodName("hello").success(true).build();
		new DefaultLogAPMEventListener("demo").onApplicationEvent(new APMEvent(log));
		// The log line carries the application name and the logged URL.
		assertThat(output.getAll()).contains("demo").contains("/hello");

		List<String> bodies = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/webhook", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The body is recorded before the response is sent, so it is in bodies by the time the
			// listener's post returns.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
		try {
			WechatWorkRobotAPMEventListener.builder().application("demo")
					.webhook("http://127.0.0.1:" + server.getAddress().getPort() + "/webhook").build()
					.onApplicationEvent(new APMEvent(log));
		} finally {
			// Stopped in finally so that a failed post does not leave the port bound.
			server.stop(0);
		}
		NutMap body = Json.fromJson(NutMap.class, bodies.get(0));
		assertThat(body.getString("msgtype")).isEqualTo("markdown");
		// The webhook body nests the markdown text under markdown.content.
		assertThat(body.getAs("markdown", NutMap.class).getString("content")).contains("demo", "/hello", "alice");
	}
}
