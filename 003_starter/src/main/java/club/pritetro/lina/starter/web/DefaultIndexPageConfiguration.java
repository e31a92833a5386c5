/*
 * Registers a DefaultIndexPageController bean whose index URL comes from the bound
 * DefaultIndexPageConfigurationProperties, so the page target is set through configuration.
 */
package club.pritetro.lina.starter.web;

import club.pritetro.lina.web.index.DefaultIndexPageController;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties(DefaultIndexPageConfigurationProperties.class)
public class DefaultIndexPageConfiguration {

	@Bean
	DefaultIndexPageController defaultIndexPageController(DefaultIndexPageConfigurationProperties config) {
		// Only the url property reaches the controller, through its builder; a missing url is
		// passed on unchanged.
		return DefaultIndexPageController.builder().url(config.getUrl()).build();
	}
}
