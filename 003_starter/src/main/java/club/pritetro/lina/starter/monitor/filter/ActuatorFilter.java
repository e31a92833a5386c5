/*
 * Servlet filter that passes a request when its client address falls in any whitelist range, or,
 * with allowPrivate on, is a loopback or site-local address; every other request gets 403. It
 * never checks the path, so it acts on whatever requests it is mapped to.
 */
package club.pritetro.lina.starter.monitor.filter;

import club.pritetro.lina.utils.Ips;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Actuator 访问限制: 白名单地址, 或允许时的本机及内网地址
 */
@AllArgsConstructor
public class ActuatorFilter extends OncePerRequestFilter {

	private final List<String> ipWhitelist;

	private final boolean allowPrivate;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String ip = Ips.getIP(request);
		if (ipWhitelist.stream().anyMatch(cidr -> Ips.inRange(ip, cidr)) || allowPrivate && isPrivate(ip)) {
			chain.doFilter(request, response);
			return;
		}
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	private boolean isPrivate(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			return address.isLoopbackAddress() || address.isSiteLocalAddress();
		} catch (IOException e) {
			// An address that cannot be resolved counts as not private, so it is refused unless
			// whitelisted.
			return false;
		}
	}
}
