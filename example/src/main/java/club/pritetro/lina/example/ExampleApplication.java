/*
 * Starts the example Spring Boot service. It declares a Druid connection pool and a RestTemplate
 * backed by a pooled Apache HttpClient.
 */
package club.pritetro.lina.example;

import com.alibaba.druid.pool.DruidDataSource;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 示例应用: 以服务的身份使用 lina starter
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * Properties under spring.datasource are bound onto the new pool through its setters after it
	 * is created.
	 */
	@Bean
	@ConfigurationProperties("spring.datasource")
	DruidDataSource dataSource() {
		return new DruidDataSource();
	}

	@Bean
	PoolingHttpClientConnectionManager connectionManager() {
		return new PoolingHttpClientConnectionManager();
	}

	/**
	 * The pooled connection manager is injected as a bean, and every request made through this
	 * RestTemplate uses the client built on that manager.
	 */
	@Bean
	RestTemplate restTemplate(PoolingHttpClientConnectionManager connectionManager) {
		return new RestTemplate(new HttpComponentsClientHttpRequestFactory(
				HttpClients.custom().setConnectionManager(connectionManager).build()));
	}
}
