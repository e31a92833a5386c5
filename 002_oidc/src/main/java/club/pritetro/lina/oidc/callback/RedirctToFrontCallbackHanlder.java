/*
 * Leaves the code exchange to the frontend by redirecting with 302 to the success page, adding
 * code and state as query parameters.
 */
package club.pritetro.lina.oidc.callback;

import java.net.URI;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 携带 code 和 state 跳转到前端成功页, 由前端换取令牌
 */
@AllArgsConstructor
public class RedirctToFrontCallbackHanlder implements CallbackHanlder<ResponseEntity<Void>> {

	private final String successPage;

	@Override
	public ResponseEntity<Void> handle(String code, String state) {
		URI location = UriComponentsBuilder.fromUriString(successPage).queryParam("code", code)
				.queryParam("state", state).encode().build().toUri();
		return ResponseEntity.status(HttpStatus.FOUND).location(location).build();
	}
}
