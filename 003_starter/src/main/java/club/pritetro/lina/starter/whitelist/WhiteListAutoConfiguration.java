/*
 * Binds the lina.allowed properties, builds a WhiteListFilter from their whites list, and
 * registers that filter with the servlet container. The filter bean is created first and then
 * injected into the registration bean.
 */
package club.pritetro.lina.starter.whitelist;

import jakarta.servlet.Filter;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import lombok.RequiredArgsConstructor;

@Configuration
@RequiredArgsConstructor
@EnableConfigurationProperties(WhiteListConfigurationProperties.class)
public class WhiteListAutoConfiguration {

    private final WhiteListConfigurationProperties config;
    
    @Bean
    WhiteListFilter whiteListFilter() {
        // The whites field has no default, so this passes null when nothing is configured.
        return new WhiteListFilter(config.getWhites());
    }

    @Bean
    FilterRegistrationBean<Filter> registerWhiteListFilter(WhiteListFilter whiteListFilter) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(whiteListFilter);
        registration.addUrlPatterns("/*");
        registration.setName("whiteListFilter");
        // Filters with lower order values run earlier, so this one runs after any registered at
        // order 1 or below.
        registration.setOrder(2);
        return registration;
    }
}
