package club.pritetro.lina.starter.monitor;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 监控配置
 */
@Data
@ConfigurationProperties("lina.monitor")
public class MonitorConfigurationProperties {

	/**
	 * 链路检测间隔(秒)
	 */
	private long interval = 60;

	private Chain chain = new Chain();

	private Security security = new Security();

	@Data
	public static class Chain {

		/**
		 * 需要检测的服务
		 */
		private List<Service> services = new ArrayList<>();

		@Data
		public static class Service {

			private String name;

			/**
			 * 服务地址, 如 http://127.0.0.1:8080
			 */
			private String domain;

			private Endpoint endpoint = Endpoint.HEALTH;

			/**
			 * CUSTOMER 时的检测路径
			 */
			private String customerCheckUrl;

			@Getter
			@AllArgsConstructor
			public enum Endpoint {
				/**
				 * HEALTH supplies its own path; CUSTOMER carries a null url, so customerCheckUrl
				 * must give the path, as the test does with /up.
				 */
				HEALTH("/actuator/health"), CUSTOMER(null);

				private final String url;
			}
		}
	}

	@Data
	public static class Security {

		/**
		 * 允许访问的地址或 CIDR 网段
		 */
		private List<String> ipWhitelist = new ArrayList<>();

		/**
		 * 是否允许本机及内网地址
		 */
		private boolean allowPrivate = true;

		/**
		 * 受保护的地址
		 */
		private String[] paths = { "/actuator/*" };
	}
}
