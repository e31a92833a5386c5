package club.pritetro.lina.starter.monitor.health;

import club.pritetro.lina.starter.monitor.MonitorConfigurationProperties;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

    volatile List<HealthChecker.ServiceHealth> healths;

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
            // Each run fills a new thread-safe list and hands it to `health()` only once every check
            // has finished, so `health()` never reads a list that is still being filled.
            List<HealthChecker.ServiceHealth> results = new CopyOnWriteArrayList<>();
            Stopwatch watch = Stopwatch.begin();
            logger.debugf("执行健康检测开始: %s", Times.format("yyyy-MM-dd HH:mm:ss", Times.now()));
            if (Lang.isNotEmpty(this.services)) {
                this.services.stream().forEach(service -> {
                    new Thread(() -> {
                        try {
                            results.add(checkService(service));
                        } finally {
                            countDownLatch.countDown();
                        }
                    }).start();
                });
            }
            countDownLatch.await();
            this.healths = results;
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
        // Polls in 20 ms steps until the first run has finished. Every run hands on its list, even
        // when checks throw, and with no services configured the empty list reports UP.
        while (this.healths == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                logger.error(e);
                Thread.currentThread().interrupt();
            }
        }
        // Overall UP only when every service has a result and it is UP. A check that threw, or any
        // other status, including OUT_OF_SERVICE, gives DOWN.
        List<HealthChecker.ServiceHealth> healths = this.healths;
        Health.Builder builder = Health.status(healths.size() == services.size() && healths.stream().allMatch(h -> h.getStatus() == Status.UP) ? Status.UP : Status.DOWN);
        healths.stream().forEach(h -> builder.withDetail(h.getService(), NutMap.NEW().addv("status", h.getStatus().getCode()).addv("time", h.getTime())));
        return builder.build();
    }
}
