/*
 * Wraps Micrometer's hc5 pool binder, which has the same simple name. name is passed on as the
 * client name, and pool becomes the value of a pool tag. bindTo only delegates.
 */
package club.pritetro.lina.starter.monitor.metrics.http;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;

/**
 * httpclient5 连接池指标, 交由 Micrometer 的 hc5 绑定器
 */
public class PoolingHttpClientConnectionManagerMetricsBinder implements MeterBinder {

	private final MeterBinder delegate;

	public PoolingHttpClientConnectionManagerMetricsBinder(PoolingHttpClientConnectionManager manager, String name, String pool) {
		this.delegate = new io.micrometer.core.instrument.binder.httpcomponents.hc5.PoolingHttpClientConnectionManagerMetricsBinder(
				manager, name, "pool", pool);
	}

	@Override
	public void bindTo(MeterRegistry registry) {
		delegate.bindTo(registry);
	}
}
