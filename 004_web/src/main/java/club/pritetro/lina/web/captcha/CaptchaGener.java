/*
 * Contract for producing a captcha code string from a requested code size.
 */
package club.pritetro.lina.web.captcha;

public interface CaptchaGener {
	public String gen(int captchaCodeSize);
}
