package club.pritetro.lina.starter.monitor.health;

import club.pritetro.lina.starter.monitor.MonitorConfigurationProperties;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Stopwatch;
import org.nutz.lang.Tasks;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;

/**
 * Endpoint统一访问
 */
@RequiredArgsConstructor
public class ChainHealthIndicator implements HealthIndicator {

    private final List<MonitorConfigurationProperties.Chain.Service> services;

    private final long interval;

    private final HealthChecker healthChecker;

    List<HealthChecker.ServiceHealth> healths;

    Log logger = Logs.get();

    /**
     * Runs the first check immediately and then repeats it every `interval` seconds.
     */
    @PostConstruct
    public void init() {
        // 在应用启动时调用健康检测事件
        Tasks.scheduleAtFixedRate(this::healthCheckTask, Times.now(), this.interval, TimeUnit.SECONDS);
    }

    public void healthCheckTask() {
        try {
            // One count per service. Each worker counts down in `finally`, so `await` returns even
            // if a check throws. With no services the count is zero and `await` returns at once.
            CountDownLatch countDownLatch = new CountDownLatch(this.services.size());
            // Each run builds a new list, and `health()` reads whichever list is current.
            this.healths = Lang.list();
            Stopwatch watch = Stopwatch.begin();
            logger.debugf("执行健康检测开始: %s", Times.format("yyyy-MM-dd HH:mm:ss", Times.now()));
            if (Lang.isNotEmpty(this.services)) {
                this.services.stream().forEach(service -> {
                    new Thread(() -> {
                        try {
                            healths.add(checkService(service));
                        } finally {
                            countDownLatch.countDown();
                        }
                    }).start();
                });
            }
            countDownLatch.await();
            watch.stop();
            logger.debugf("执行健康检测结束: %s 耗时 %d 毫秒", Times.format("yyyy-MM-dd HH:mm:ss", Times.now()), watch.du());
        } catch (InterruptedException e) {
            logger.error(e);
            // Restores the interrupt flag so the scheduler can see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private HealthChecker.ServiceHealth checkService(MonitorConfigurationProperties.Chain.Service service) {
        return healthChecker.check(service);
    }

    @Override
    public Health health() {
        // Polls in 20 ms steps until at least one result exists. With no services configured it
        // skips the wait, and `allMatch` on an empty list reports UP.
        while (!this.services.isEmpty() && this.healths.isEmpty()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                logger.error(e);
                Thread.currentThread().interrupt();
            }
        }
        // Overall UP only when every service is UP. Any other status, including OUT_OF_SERVICE,
        // gives DOWN.
        Health.Builder builder = Health.status(healths.stream().allMatch(h -> h.getStatus() == Status.UP) ? Status.UP : Status.DOWN);
        healths.stream().forEach(h -> builder.withDetail(h.getService(), NutMap.NEW().addv("status", h.getStatus().getCode()).addv("time", h.getTime())));
        return builder.build();
    }
}
