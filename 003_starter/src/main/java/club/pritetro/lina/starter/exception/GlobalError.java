/*
 * Error response body whose code and message appear as JSON $.code and $.message.
 */
package club.pritetro.lina.starter.exception;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 全局异常响应体
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GlobalError {

	private int code;

	private String message;
}
