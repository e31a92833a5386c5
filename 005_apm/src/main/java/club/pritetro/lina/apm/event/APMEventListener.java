/*
 * Adapts Spring's ApplicationListener for APMEvent so that subclasses implement only handle, which
 * receives the unwrapped APMLog.
 */
package club.pritetro.lina.apm.event;

import club.pritetro.lina.apm.APMLog;

import org.springframework.context.ApplicationListener;

/**
 * APM 事件监听器
 */
public abstract class APMEventListener implements ApplicationListener<APMEvent> {

	@Override
	public void onApplicationEvent(APMEvent event) {
		handle(event.getLog());
	}

	/**
	 * 处理 APM 记录
	 */
	public abstract void handle(APMLog log);
}
