/*
 * Supplies the request URL that APMInterceptor stores in each APMLog.
 */
package club.pritetro.lina.apm;

/**
 * 请求地址
 */
@FunctionalInterface
public interface URLProvider {

	String url();
}
