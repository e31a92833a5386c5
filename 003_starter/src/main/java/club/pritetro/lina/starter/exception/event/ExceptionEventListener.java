/*
 * Turns each published ExceptionEvent into an ExceptionWrapper and passes it to the subclass's
 * handleException, so a subclass only decides where the summary goes. The wrapper holds the
 * exception's class name, its full stack trace as text, its message, and an HTTP-style status code
 * chosen from the exception type.
 */
package club.pritetro.lina.starter.exception.event;

import club.pritetro.lina.auth.AuthorizationException;

import jakarta.validation.ValidationException;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.MethodArgumentNotValidException;

public abstract class ExceptionEventListener implements ApplicationListener<ExceptionEvent> {

    @Override
    public void onApplicationEvent(ExceptionEvent event) {
        handleException(ExceptionWrapper.from(event.getException()));
    }

    /**
     * 处理异常
     */
    public abstract void handleException(ExceptionWrapper wrapper);

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ExceptionWrapper {

        String type;
        String stackTrace;
        int code;
        String message;

        /**
         * 根据原始异常构建 ExceptionWrapper
         */
        public static ExceptionWrapper from(Exception e) {
            // The stack trace is printed into an in-memory writer so it can be kept as a string.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The code defaults to 500, an AuthorizationException gives 403, and a validation
            // failure gives 400. The validation check runs last, so it wins if an exception
            // matches both.
            int code = HttpStatus.INTERNAL_SERVER_ERROR.value();
            if (e instanceof AuthorizationException) {
                code = HttpStatus.FORBIDDEN.value();
            }
            if (e instanceof ValidationException || e instanceof MethodArgumentNotValidException) {
                code = HttpStatus.BAD_REQUEST.value();
            }
            return ExceptionWrapper.builder()
                    .type(e.getClass().getName())
                    .stackTrace(sw.toString())
                    .message(e.getMessage())
                    .code(code)
                    .build();
        }
    }
}
