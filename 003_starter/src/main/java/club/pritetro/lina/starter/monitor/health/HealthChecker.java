/*
 * Issues one GET per configured service and turns the reply into a status plus elapsed time in
 * milliseconds. The target URL is the service domain joined to either a custom path or the path of
 * the chosen endpoint kind. An HTTP 200 gives UP, any other reply that comes back without an
 * exception gives OUT_OF_SERVICE, and a RestClientException gives DOWN.
 */
package club.pritetro.lina.starter.monitor.health;

import club.pritetro.lina.starter.monitor.MonitorConfigurationProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.lang.Stopwatch;
import org.nutz.lang.random.R;
import org.springframework.boot.actuate.health.Status;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 健康检测器
 */
@AllArgsConstructor
public class HealthChecker {


    private final RestTemplate restTemplate;

    /**
     * 执行服务检测
     *
     * @param service 服务
     * @return 服务健康状态
     */
    public ServiceHealth check(MonitorConfigurationProperties.Chain.Service service) {
        // The CUSTOMER endpoint kind uses the service's own check URL; every other kind supplies a
        // fixed path through getUrl().
        String checkEndpoint = service.getEndpoint() == MonitorConfigurationProperties.Chain.Service.Endpoint.CUSTOMER ?
                service.getCustomerCheckUrl() :
                service.getEndpoint().getUrl();

        Stopwatch stopwatch = Stopwatch.begin();
        Status status;
        try {
            ResponseEntity<String> result = restTemplate.getForEntity(String.format("%s%s", service.getDomain(), checkEndpoint), String.class);
            status = result.getStatusCode() == HttpStatus.OK ? Status.UP : Status.OUT_OF_SERVICE;
        } catch (RestClientException e) {
            // 请求失败(无法连接或错误状态码)视为 DOWN
            status = Status.DOWN;
        }
        // The time covers the whole request, including a failed one, so DOWN entries also carry
        // how long the failure took.
        stopwatch.stop();
        return ServiceHealth.builder().service(service.getName())
                .time(stopwatch.du())
                .status(status)
                .build();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ServiceHealth {

        @Builder.Default
        Status status = Status.UP;

        /**
         * Builder default used only when time is not set. check always sets it, so it matters only
         * for instances built elsewhere.
         */
        @Builder.Default
        long time = R.random(10, 100);

        String service;

    }
}
