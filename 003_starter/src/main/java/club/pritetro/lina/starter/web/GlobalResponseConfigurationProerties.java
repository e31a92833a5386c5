/*
 * Holds global response settings bound from properties under the axe.global.response prefix.
 */
package club.pritetro.lina.starter.web;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Lombok generates the accessors that binding needs; unset, enabled stays false and ignorePaths
 * null.
 */
@Data
@ConfigurationProperties(prefix = "axe.global.response")
public class GlobalResponseConfigurationProerties {
	/** 是否启用全局响应 */
	private boolean enabled = false;
	/** 忽略的路径 */
	List<String> ignorePaths;
}
