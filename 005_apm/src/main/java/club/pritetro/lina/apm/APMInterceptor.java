/*
 * Method interceptor that builds an APMLog before each call from the injected collectors and the
 * invocation, then times the call and marks success or records the thrown type and message. The
 * log is published in an APMEvent whether the call returned or threw, and the caller still gets
 * the original result or exception.
 */
package club.pritetro.lina.apm;

import club.pritetro.lina.apm.event.APMEvent;
import club.pritetro.lina.utils.ua.UserAgents;

import java.util.Arrays;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.nutz.lang.Stopwatch;
import org.nutz.lang.Times;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationEventPublisher;

/**
 * APM 拦截器: 记录每次调用并发布 {@link APMEvent}, 异常原样抛出
 */
@AllArgsConstructor
public class APMInterceptor implements MethodInterceptor {

	private final ApplicationEventPublisher applicationEventPublisher;

	private final UserCollector userCollector;

	private final URLProvider urlProvider;

	private final UserAgentProvider userAgentProvider;

	/**
	 * When true, the raw header map is replaced by the map UserAgents parses from it.
	 */
	private final boolean parseUA;

	private final ClientIpCollector clientIpCollector;

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Map<String, String> userAgent = userAgentProvider.userAgent();
		// The target class is unwrapped from any proxy, with the declaring class used when there
		// is no target object. Arguments are kept as String.valueOf text, so a null argument is
		// stored as "null".
		APMLog log = APMLog.builder()
				.url(urlProvider.url())
				.user(userCollector.user())
				.ip(clientIpCollector.ip())
				.userAgent(parseUA ? UserAgents.instance().parse(userAgent) : userAgent)
				.className(invocation.getThis() == null ? invocation.getMethod().getDeclaringClass().getName()
						: AopUtils.getTargetClass(invocation.getThis()).getName())
				.methodName(invocation.getMethod().getName())
				.args(Arrays.stream(invocation.getArguments()).map(String::valueOf).toList())
				.startTime(Times.now())
				.build();
		Stopwatch watch = Stopwatch.begin();
		try {
			Object result = invocation.proceed();
			log.setSuccess(true);
			return result;
		} catch (Throwable e) {
			log.setException(e.getClass().getName());
			log.setMessage(e.getMessage());
			throw e;
		} finally {
			watch.stop();
			log.setDuration(watch.du());
			applicationEventPublisher.publishEvent(new APMEvent(log));
		}
	}
}
