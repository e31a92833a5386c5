/*
 * Works out a request's client address and tests an address against a single address or CIDR
 * block. Both methods are stateless and independent.
 */
package club.pritetro.lina.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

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

	/**
	 * 地址是否在网段内, cidr 可以是单个地址(如 10.0.0.1)或网段(如 10.0.0.0/8)
	 */
	public boolean inRange(String ip, String cidr) {
		try {
			String[] parts = cidr.split("/");
			byte[] network = InetAddress.getByName(parts[0].trim()).getAddress();
			byte[] address = InetAddress.getByName(ip).getAddress();
			// An IPv4 address never matches an IPv6 block, or the reverse, because their byte
			// arrays are 4 and 16 bytes long.
			if (network.length != address.length) {
				return false;
			}
			int bits = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : network.length * 8;
			for (int i = 0; i < network.length && bits > 0; i++, bits -= 8) {
				int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
				if ((network[i] & mask) != (address[i] & mask)) {
					return false;
				}
			}
			return true;
		} catch (UnknownHostException | NumberFormatException e) {
			return false;
		}
	}
}
