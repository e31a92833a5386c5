/*
 * Answers GET / with 302 Found and a Location header holding the configured url, e.g.
 * lina.index.url=/home gives Location: /home. A url that URI.create cannot parse fails on each
 * request.
 */
package club.pritetro.lina.web.index;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 默认首页: 访问 / 时跳转到配置的地址
 */
@Builder
@AllArgsConstructor
@RestController
public class DefaultIndexPageController {

	private final String url;

	@GetMapping("/")
	public ResponseEntity<Void> index() {
		return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(url)).build();
	}
}
