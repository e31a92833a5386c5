/*
 * Micrometer binder that exposes five live gauges for each Druid pool: active, max, min.idle,
 * pooling and waiting counts. The map key becomes the name tag, so a key dataSource whose
 * maxActive is 8 yields druid.connections.max{name=dataSource} = 8, as StarterTest checks. An
 * empty map registers nothing.
 */
package club.pritetro.lina.starter.monitor.metrics.druid;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Map;
import java.util.function.ToDoubleFunction;

import lombok.AllArgsConstructor;

/**
 * Druid 连接池指标
 */
@AllArgsConstructor
public class DruidMetrics implements MeterBinder {

	private final Map<String, DruidDataSource> dataSources;

	@Override
	public void bindTo(MeterRegistry registry) {
		dataSources.forEach((name, dataSource) -> {
			gauge(registry, name, dataSource, "active", "活跃连接数", DruidDataSource::getActiveCount);
			gauge(registry, name, dataSource, "max", "最大连接数", DruidDataSource::getMaxActive);
			gauge(registry, name, dataSource, "min.idle", "最小空闲连接数", DruidDataSource::getMinIdle);
			gauge(registry, name, dataSource, "pooling", "池中连接数", DruidDataSource::getPoolingCount);
			gauge(registry, name, dataSource, "waiting", "等待获取连接的线程数", DruidDataSource::getWaitThreadCount);
		});
	}

	private void gauge(MeterRegistry registry, String name, DruidDataSource dataSource, String metric, String description,
			ToDoubleFunction<DruidDataSource> value) {
		// The gauge calls the getter on the data source each time it is sampled, so values follow
		// the pool without re-binding.
		Gauge.builder("druid.connections." + metric, dataSource, value).description(description).tag("name", name)
				.register(registry);
	}
}
