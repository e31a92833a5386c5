/*
 * Spring application event whose source is the APMLog; getLog casts the source back to APMLog.
 */
package club.pritetro.lina.apm.event;

import club.pritetro.lina.apm.APMLog;

import org.springframework.context.ApplicationEvent;

/**
 * APM 事件, 携带一次调用的记录
 */
public class APMEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public APMEvent(APMLog log) {
		super(log);
	}

	public APMLog getLog() {
		return (APMLog) getSource();
	}
}
