/*
 * Describes the browser, operating system and device behind a request. userAgentHeaders copies the
 * User-Agent and supported Client Hints headers found on the request, and parse passes that map to
 * one shared analyzer. The analyzer is built once, on the first parse, behind a volatile field and
 * a double-checked lock.
 */
package club.pritetro.lina.utils.ua;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;
import nl.basjes.parse.useragent.clienthints.ClientHintsHeadersParser;

import org.nutz.lang.Lang;

/**
 * UserAgent 及 Client Hints 解析
 */
public class UserAgents {

	private static final UserAgents INSTANCE = new UserAgents();

	/**
	 * User-Agent 及解析器读取的 Client Hints 请求头
	 */
	private final List<String> headers;

	private volatile UserAgentAnalyzer analyzer;

	private UserAgents() {
		headers = Lang.list(UserAgent.USERAGENT_HEADER);
		headers.addAll(new ClientHintsHeadersParser().supportedClientHintHeaders());
	}

	public static UserAgents instance() {
		return INSTANCE;
	}

	public Map<String, String> userAgentHeaders(HttpServletRequest request) {
		Map<String, String> result = new LinkedHashMap<>();
		// Headers absent from the request are left out, and LinkedHashMap keeps the order of the
		// header list.
		for (String name : headers) {
			String value = request.getHeader(name);
			if (value != null) {
				result.put(name, value);
			}
		}
		return result;
	}

	/**
	 * 解析出浏览器、操作系统及设备
	 */
	public Map<String, String> parse(Map<String, String> userAgentHeaders) {
		UserAgent userAgent = analyzer().parse(userAgentHeaders);
		return Map.of("browser", userAgent.getValue(UserAgent.AGENT_NAME_VERSION),
				"os", userAgent.getValue(UserAgent.OPERATING_SYSTEM_NAME_VERSION),
				"device", userAgent.getValue(UserAgent.DEVICE_NAME));
	}

	private UserAgentAnalyzer analyzer() {
		if (analyzer == null) {
			synchronized (this) {
				if (analyzer == null) {
					// Only these three fields are computed, the same ones parse reads. Results for
					// up to 1000 distinct inputs are cached.
					analyzer = UserAgentAnalyzer.newBuilder().hideMatcherLoadStats().withCache(1000)
							.withFields(UserAgent.AGENT_NAME_VERSION, UserAgent.OPERATING_SYSTEM_NAME_VERSION, UserAgent.DEVICE_NAME)
							.build();
				}
			}
		}
		return analyzer;
	}
}
