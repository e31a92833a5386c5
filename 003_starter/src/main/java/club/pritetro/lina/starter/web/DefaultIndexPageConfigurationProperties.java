package club.pritetro.lina.starter.web;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 默认首页配置
 */
@Data
@ConfigurationProperties("lina.index")
public class DefaultIndexPageConfigurationProperties {

	/**
	 * 访问 / 时跳转的地址
	 */
	private String url = "/index.html";
}
