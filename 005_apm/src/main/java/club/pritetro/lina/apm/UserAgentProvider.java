/*
 * Supplies the raw User-Agent headers, which APMInterceptor may parse first.
 */
package club.pritetro.lina.apm;

import java.util.Map;

/**
 * UserAgent请求头
 */
@FunctionalInterface
public interface UserAgentProvider {

	Map<String, String> userAgent();
}
