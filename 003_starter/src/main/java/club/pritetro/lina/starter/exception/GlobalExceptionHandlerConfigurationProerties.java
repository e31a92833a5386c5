/*
 * Binds settings under the lina.exception prefix, with webhook listener settings nested under
 * listener.wechat.
 */
package club.pritetro.lina.starter.exception;

import club.pritetro.lina.starter.WechatWork;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 全局异常配置
 */
@Data
@ConfigurationProperties(prefix = "lina.exception")
public class GlobalExceptionHandlerConfigurationProerties {

	private boolean enabled = true;

	private Listener listener = new Listener();

	/**
	 * 异常事件监听器配置
	 */
	@Data
	public class Listener {

		/**
		 * Defaults to an empty instance, so getListener().getWechat() is not null when nothing is
		 * configured.
		 */
		WechatWork wechat = new WechatWork();
	}

}
