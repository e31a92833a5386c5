/*
 * Spring application event that carries an Exception, stored both as the event source and in its
 * own field so listeners can read it through getException().
 */
package club.pritetro.lina.starter.exception.event;

import org.springframework.context.ApplicationEvent;

public class ExceptionEvent extends ApplicationEvent {

    Exception e;

    private static final long serialVersionUID = 1;

    public ExceptionEvent(Exception source) {
        super(source);
        this.e = source;
    }

    public static ExceptionEvent build(Exception source) {
        return new ExceptionEvent(source);
    }

    public Exception getException() {
        return e;
    }
}
