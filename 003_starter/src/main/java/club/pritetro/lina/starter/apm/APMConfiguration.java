/*
 * Auto-configures method-level APM, active unless lina.apm.enabled is false, and ordered after
 * AuthAutoConfiguration so the AuthService condition below can see that bean. It builds the
 * per-call providers (URL, user name, user agent, client IP) and hands them, along with the event
 * publisher and the parseUA flag, to an APMInterceptor. It also builds a pointcut from the bound
 * properties and pairs it with that interceptor in an advisor, so methods matching the expression
 * are intercepted. Listener beans are chosen by property: a WeChat Work webhook listener and a
 * default logging listener.
 */
package club.pritetro.lina.starter.apm;

import club.pritetro.lina.apm.APMInterceptor;
import club.pritetro.lina.apm.APMPointcut;
import club.pritetro.lina.apm.ClientIpCollector;
import club.pritetro.lina.apm.URLProvider;
import club.pritetro.lina.apm.UserAgentProvider;
import club.pritetro.lina.apm.UserCollector;
import club.pritetro.lina.apm.event.APMEventListener;
import club.pritetro.lina.apm.event.DefaultLogAPMEventListener;
import club.pritetro.lina.apm.event.WechatWorkRobotAPMEventListener;
import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.starter.auth.AuthAutoConfiguration;
import club.pritetro.lina.utils.Ips;
import club.pritetro.lina.utils.ua.UserAgents;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.aop.Pointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * APM 自动配置
 *
 */
@AutoConfiguration(after = AuthAutoConfiguration.class)
@ConditionalOnExpression("${lina.apm.enabled:true}")
@EnableConfigurationProperties(APMConfigurationProerties.class)
public class APMConfiguration {

    /**
     * Registered only when lina.apm.listener.wechat.webhook is set, so the getter chain below
     * always yields a configured URL.
     */
    @Bean
    @ConditionalOnProperty(prefix = "lina.apm.listener.wechat", name = "webhook", matchIfMissing = false)
    APMEventListener wechatWorkRobotAPMEventListener(APMConfigurationProerties config) {
        return WechatWorkRobotAPMEventListener.builder()
                                              .webhook(config.getListener().getWechat().getWebhook())
                                              .build();
    }

    /**
     * Declared after the WeChat listener and conditioned on no APMEventListener bean existing, so
     * it is skipped when the webhook listener or a user listener is present. Setting
     * default-log-enabled to false also turns it off. spring.application.name has no default here,
     * so it must be defined.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnExpression("${lina.apm.listener.default-log-enabled:true}")
    APMEventListener defaultLogAPMEventListener(@Value("${spring.application.name}") String application) {
        return new DefaultLogAPMEventListener(application);
    }

    /**
     * The injected request is the current-request proxy, so each call reads the URI of the request
     * being handled, not one fixed at startup.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    URLProvider urlProvider(HttpServletRequest request) {
        return request::getRequestURI;
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(AuthService.class)
    UserCollector authServiceUserCollector(@Lazy AuthService authService) {
        return authService::userName;
    }

    /**
     * The fallback when no collector exists: every call reports a null user.
     */
    @Bean
    @ConditionalOnMissingBean
    UserCollector userCollector() {
        return () -> null;
    }

    @Bean
    UserAgents userAgents() {
        return UserAgents.instance();
    }

    /**
     * Headers are read from the request being handled at call time, not captured when the bean is
     * created.
     */
    @Bean
    @ConditionalOnMissingBean
    UserAgentProvider userAgentProvider(HttpServletRequest request, UserAgents userAgents) {
        return () -> userAgents.userAgentHeaders(request);
    }

    @Bean
    @ConditionalOnMissingBean
    ClientIpCollector clientIpCollector(HttpServletRequest request) {
        return () -> Ips.getIP(request);
    }

    @Bean
    Pointcut apmPointcut(APMConfigurationProerties config) {
        APMPointcut apmPointcut = new APMPointcut();
        String      execution   = config.getPointcut().getMode() != APMConfigurationProerties.Pointcut.Mode.CUSTOMER
                ? config.getPointcut().getMode().getExecution()
                : config.getPointcut().getExecution();
        apmPointcut.setExpression(execution);
        return apmPointcut;
    }

    /**
     * The parseUA property is passed through so the interceptor can skip user-agent parsing when
     * it is set to false.
     */
    @Bean
    APMInterceptor apmInterceptor(
            ApplicationEventPublisher applicationEventPublisher,
            UserCollector collector,
            URLProvider urlProvider,
            UserAgentProvider userAgentProvider,
            ClientIpCollector clientIpCollector,
            APMConfigurationProerties config
    ) {
        return new APMInterceptor(
                applicationEventPublisher,
                collector,
                urlProvider,
                userAgentProvider,
                config.isParseUA(),
                clientIpCollector
        );
    }

    /**
     * Exposing the pointcut and interceptor together as an advisor bean lets Spring's
     * auto-proxying apply the interceptor to matching beans.
     */
    @Bean
    DefaultPointcutAdvisor apmPointcutAdvisor(Pointcut apmPointcut, APMInterceptor apmInterceptor) {
        DefaultPointcutAdvisor apmPointcutAdvisor = new DefaultPointcutAdvisor();
        apmPointcutAdvisor.setPointcut(apmPointcut);
        apmPointcutAdvisor.setAdvice(apmInterceptor);
        return apmPointcutAdvisor;
    }

}
