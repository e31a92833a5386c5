/*
 * Exposes a Druid connection pool to Spring Boot's pool metadata by reading each value live from
 * the wrapped data source on every call, so the numbers follow the pool as it changes.
 */
package club.pritetro.lina.starter.monitor.metrics.druid;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

public class DruidDataSourcePoolMetadata extends AbstractDataSourcePoolMetadata<DruidDataSource> {


    public DruidDataSourcePoolMetadata(final DruidDataSource dataSource) {
        super(dataSource);
    }


    @Override
    public Integer getActive() {
        // Connections currently borrowed from the pool.
        return this.getDataSource().getActiveCount();
    }

    @Override
    public Integer getMax() {
        return this.getDataSource().getMaxActive();
    }

    @Override
    public Integer getMin() {
        // The minimum is taken from Druid's minimum idle setting.
        return this.getDataSource().getMinIdle();
    }

    @Override
    public String getValidationQuery() {
        return this.getDataSource().getValidationQuery();
    }

    @Override
    public Boolean getDefaultAutoCommit() {
        return this.getDataSource().isDefaultAutoCommit();
    }
}
