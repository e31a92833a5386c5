/*
 * Registers the global exception handler in servlet web applications. When a webhook is
 * configured, it also registers a listener built from that webhook.
 */
package club.pritetro.lina.starter.exception;

import club.pritetro.lina.starter.exception.event.WechatWorkRobotExceptionEventListener;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

/**
 * Active only in servlet applications and unless lina.exception.enabled is set to false; an absent
 * property counts as true.
 */
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnExpression(value = "${lina.exception.enabled:true}")
@EnableConfigurationProperties(GlobalExceptionHandlerConfigurationProerties.class)
public class GlobalExceptionHandlerAutoConfiguration {

	/**
	 * 全局异常处理器
	 * 
	 * @param context 事件发布器
	 */
	@Bean
	GlobalExceptionHandler globalExceptionHandler(ApplicationEventPublisher context) {
		// Hands the context's event publisher to the handler so its generic case can publish
		// ExceptionEvent.
		return new GlobalExceptionHandler(context);
	}

	/**
	 * 企业微信消息监听器(机器人 webhook)
	 * 
	 * @param config
	 */
	@Bean
	@ConditionalOnProperty(prefix = "lina.exception.listener.wechat", name = "webhook", matchIfMissing = false)
	WechatWorkRobotExceptionEventListener wechatWorkRobotExceptionEventListener(final GlobalExceptionHandlerConfigurationProerties config) {
		// Created only when lina.exception.listener.wechat.webhook is present and not set to
		// false; the bound properties supply that same webhook.
		return WechatWorkRobotExceptionEventListener.builder().webhook(config.getListener().getWechat().getWebhook())
				.build();
	}

}
