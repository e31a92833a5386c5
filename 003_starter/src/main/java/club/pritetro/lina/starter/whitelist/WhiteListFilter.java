/*
 * Servlet filter for per-path address rules: when the request URI matches one or more url Ant
 * patterns, the client must fall in the cidr of at least one matching entry, or it gets 403. URIs
 * that match no pattern, and requests when the list is empty, pass straight through.
 */
package club.pritetro.lina.starter.whitelist;

import club.pritetro.lina.starter.whitelist.WhiteListConfigurationProperties.White;
import club.pritetro.lina.utils.Ips;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.nutz.lang.Lang;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 地址白名单: 匹配 url 的请求只允许来自对应 cidr 网段
 */
@AllArgsConstructor
public class WhiteListFilter extends OncePerRequestFilter {

	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	private final List<White> whites;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		if (Lang.isNotEmpty(whites)) {
			List<White> matched = whites.stream().filter(white -> MATCHER.match(white.getUrl(), request.getRequestURI())).toList();
			String ip = Ips.getIP(request);
			if (!matched.isEmpty() && matched.stream().noneMatch(white -> Ips.inRange(ip, white.getCidr()))) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		chain.doFilter(request, response);
	}
}
