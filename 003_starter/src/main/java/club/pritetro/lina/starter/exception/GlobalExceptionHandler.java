/*
 * Maps exceptions thrown by request handlers to a GlobalError body whose code equals the HTTP
 * status set on the response. Spring picks the handler for the closest matching exception type, so
 * only exceptions without a more specific handler reach the generic one. That generic handler is
 * the only one that publishes an ExceptionEvent, and it hides the real message from the client.
 */
package club.pritetro.lina.starter.exception;

import club.pritetro.lina.auth.AuthenticationException;
import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.starter.exception.event.ExceptionEvent;

import jakarta.validation.ValidationException;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理器
 */
@RequiredArgsConstructor
@RestControllerAdvice
@RestController
public class GlobalExceptionHandler {

	private final ApplicationEventPublisher applicationEventPublisher;
	Log log = Logs.get();

	/**
	 * 通用异常处理, 同时发布异常事件
	 * 
	 * @param e 异常类型
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public GlobalError defaultErrorHandler(final Exception e) {
		log.error(e);
		// Only unexpected failures are published; business, validation and auth exceptions are
		// caught by their own handlers and never reach this line.
		applicationEventPublisher.publishEvent(ExceptionEvent.build(e));
		return GlobalError.builder().code(HttpStatus.INTERNAL_SERVER_ERROR.value()).message("服务器发生错误,请稍后再试!")
				.build();
	}

	/**
	 * 业务异常处理
	 * 
	 * @param e 异常类型
	 */
	@ExceptionHandler({ BizException.class })
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public GlobalError bizExceptionHandler(final Exception e) {
		log.error(e);
		// Unlike the generic handler, this returns the exception's message to the client as
		// written, e.g. BizException.create("stock %d left", 0) sends "stock 0 left".
		return GlobalError.builder().code(HttpStatus.INTERNAL_SERVER_ERROR.value()).message(e.getMessage()).build();
	}

	/**
	 * 业务验证异常处理
	 * 
	 * @param e
	 */
	@ExceptionHandler(ValidationException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public GlobalError handle(final ValidationException e) {
		log.error(e);
		// A fixed message is returned whichever constraint failed; the details go only to the log.
		return GlobalError.builder().code(HttpStatus.BAD_REQUEST.value()).message("请求参数校验不通过").build();
	}
	/**
     * validation Exception
     * @param e
     */
    @ExceptionHandler({ MethodArgumentNotValidException.class })
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public GlobalError validate(final MethodArgumentNotValidException e) {
    	// This needs its own handler because Spring's exception for an invalid @Valid request body
    	// is not a ValidationException.
    	log.error(e);
    	return GlobalError.builder().code(HttpStatus.BAD_REQUEST.value()).message("请求参数不正确").build();
    }

	/**
	 * 认证失败异常处理捕获
	 * 
	 * @param e 异常类型
	 */
	@ExceptionHandler(AuthenticationException.class)
	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public GlobalError authentication(final AuthenticationException e) {
		log.error(e);
		// A null or blank message falls back to the default text; otherwise the exception's own
		// message is sent.
		return GlobalError.builder().code(HttpStatus.UNAUTHORIZED.value())
				.message(Strings.isBlank(e.getMessage()) ? "身份认证失败!" : e.getMessage()).build();
	}

	/**
	 * 授权失败异常处理捕获
	 * 
	 * @param e 异常类型
	 */
	@ExceptionHandler(AuthorizationException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	public GlobalError authorization(final AuthorizationException e) {
		log.error(e);
		// Uses the same blank-message fallback as authentication, with status 403.
		return GlobalError.builder().code(HttpStatus.FORBIDDEN.value())
				.message(Strings.isBlank(e.getMessage()) ? "没有权限进行操作!" : e.getMessage()).build();
	}

}
