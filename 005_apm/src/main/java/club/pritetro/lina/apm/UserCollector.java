/*
 * Supplies the current user name that APMInterceptor stores in each APMLog.
 */
package club.pritetro.lina.apm;

/**
 * 当前用户
 */
@FunctionalInterface
public interface UserCollector {

	String user();
}
