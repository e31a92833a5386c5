package club.pritetro.lina.utils;

import jakarta.servlet.http.HttpServletRequest;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Strings;

/**
 * 客户端 IP 工具
 */
@UtilityClass
public class Ips {

	/**
	 * 客户端地址: X-Forwarded-For 的第一个地址, 其次 X-Real-IP, 最后是连接的远端地址
	 */
	public String getIP(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (Strings.isNotBlank(forwarded)) {
			return Strings.trim(forwarded.split(",")[0]);
		}
		String realIp = request.getHeader("X-Real-IP");
		if (Strings.isNotBlank(realIp)) {
			return Strings.trim(realIp);
		}
		return request.getRemoteAddr();
	}
}
