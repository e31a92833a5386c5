/*
 * Supplies the client address that APMInterceptor stores in each APMLog.
 */
package club.pritetro.lina.apm;

/**
 * 客户端IP
 */
@FunctionalInterface
public interface ClientIpCollector {

	String ip();
}
