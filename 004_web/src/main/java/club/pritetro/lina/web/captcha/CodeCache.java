/*
 * Contract for storing a captcha code under a captcha type and reading it back by that type.
 */
package club.pritetro.lina.web.captcha;

public interface CodeCache {
	public void set(String code, String captchaType);
	public String get(String captchaType);
}
