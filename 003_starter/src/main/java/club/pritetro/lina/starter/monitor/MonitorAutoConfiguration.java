/*
 * Registers monitoring beans: Druid pool metadata, a stat filter and metrics, a health checker and
 * a chain health indicator, an HTTP connection pool metrics binder, and a servlet filter guarding
 * actuator paths. The Druid and HTTP beans need both an enabling lina.monitor property and the
 * backing bean. The chain indicator needs only its property, and the health checker needs only a
 * RestTemplate. The actuator filter and its registration are unconditional. Settings come from
 * MonitorConfigurationProperties, injected through the constructor.
 */
package club.pritetro.lina.starter.monitor;

import club.pritetro.lina.starter.monitor.filter.ActuatorFilter;
import club.pritetro.lina.starter.monitor.health.ChainHealthIndicator;
import club.pritetro.lina.starter.monitor.health.HealthChecker;
import club.pritetro.lina.starter.monitor.metrics.druid.DruidDataSourcePoolMetadata;
import club.pritetro.lina.starter.monitor.metrics.druid.DruidMetrics;
import club.pritetro.lina.starter.monitor.metrics.http.PoolingHttpClientConnectionManagerMetricsBinder;

import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;

import jakarta.servlet.Filter;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@AutoConfiguration
@EnableConfigurationProperties(MonitorConfigurationProperties.class)
@RequiredArgsConstructor
public class MonitorAutoConfiguration {
    private final MonitorConfigurationProperties config;

    private static final String DATASOURCE_SUFFIX = "dataSource";

    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnExpression("${lina.monitor.druid.enabled:false}")
    DataSourcePoolMetadataProvider dataSourcePoolMetadataProvider() {
        // Unwraps each data source looking for a Druid pool; returning null marks a non-Druid data
        // source as not handled by this provider.
        return (dataSource) -> {
            DruidDataSource druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
            if (druidDataSource != null) {
                return new DruidDataSourcePoolMetadata(druidDataSource);
            }
            return null;
        };
    }

    /**
     * Druid StatFilter
     */
    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnClass(StatFilter.class)
    @ConditionalOnExpression("${lina.monitor.druid.enabled:false}")
    @ConditionalOnMissingBean
    StatFilter statFilter() {
        return new StatFilter();
    }

    /**
     * Druid 指标数据
     */
    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnExpression("${lina.monitor.druid.enabled:false}")
    DruidMetrics druidMetrics(ObjectProvider<Map<String, DataSource>> dataSourcesProvider) {
        // If no map of DataSource beans is available, an empty map is used, which leads to the
        // null result below.
        Map<String, DataSource> dataSourceMap = dataSourcesProvider.getIfAvailable(HashMap::new);
        Map<String, DruidDataSource> druidDataSourceMap = new HashMap<>(2);
        // Non-Druid data sources are skipped, and each Druid pool is keyed by its bean name with
        // any trailing dataSource suffix removed.
        dataSourceMap.forEach((name, dataSource) -> {
            DruidDataSource druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
            if (druidDataSource != null) {
                druidDataSourceMap.put(getDataSourceName(name), druidDataSource);
            }
        });
        // When no Druid pool was found, the factory method returns null rather than an empty
        // metrics instance.
        return druidDataSourceMap.isEmpty() ? null : new DruidMetrics(druidDataSourceMap);
    }

    /**
     * For example, masterDataSource becomes master, and the match ignores case, so
     * masterDATASOURCE also becomes master. A bean named exactly dataSource is kept whole, since
     * its length is not greater than the suffix's.
     */
    private static String getDataSourceName(String beanName) {
        if (beanName.length() > DATASOURCE_SUFFIX.length() && StringUtils.endsWithIgnoreCase(beanName, DATASOURCE_SUFFIX)) {
            return beanName.substring(0, beanName.length() - DATASOURCE_SUFFIX.length());
        }
        return beanName;
    }

    /**
     * 监控器
     */
    @Bean
    @ConditionalOnBean(RestTemplate.class)
    HealthChecker healthChecker(RestTemplate restTemplate) {
        return new HealthChecker(restTemplate);
    }

    @Bean
    @ConditionalOnExpression("${lina.monitor.chain.enabled:false}")
    ChainHealthIndicator chainHealthIndicator(HealthChecker healthChecker) {
        // Passes the configured chain services and interval along with the health checker; this
        // needs a HealthChecker bean, which exists only when a RestTemplate bean does.
        return new ChainHealthIndicator(config.getChain().getServices(), config.getInterval(), healthChecker);
    }

    @Bean
    @ConditionalOnBean(PoolingHttpClientConnectionManager.class)
    @ConditionalOnExpression("${lina.monitor.http.enabled:false}")
    PoolingHttpClientConnectionManagerMetricsBinder httpClientConnectionManagerMetricsBinder(PoolingHttpClientConnectionManager manager) {
        // Binds metrics for the shared pool manager, passing the fixed string default for both
        // extra arguments.
        return new PoolingHttpClientConnectionManagerMetricsBinder(manager, "default", "default");
    }

    /**
     * Actuate 限制并鉴权
     */
    @Bean
    ActuatorFilter actuatorFilter() {
        // Built from the security settings: an IP whitelist and a flag that says whether private
        // addresses are allowed.
        return new ActuatorFilter(config.getSecurity().getIpWhitelist(), config.getSecurity().isAllowPrivate());
    }

    @Bean
    FilterRegistrationBean<Filter> registerAuthFilter(ActuatorFilter actuatorFilter) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(actuatorFilter);
        // The filter applies only to the configured security paths, and order 1 places it early
        // among the ordered filters.
        registration.addUrlPatterns(config.getSecurity().getPaths());
        registration.setName("actuatorFilter");
        registration.setOrder(1);
        return registration;
    }
}
