/*
 * Record of one intercepted call, filled in by APMInterceptor and carried by APMEvent to the
 * listeners that log or post it.
 */
package club.pritetro.lina.apm;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一次调用的 APM 记录
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class APMLog {

	private String url;

	private String user;

	private String ip;

	/**
	 * 解析后的浏览器、操作系统、设备, 或原始的 UserAgent 请求头
	 */
	private Map<String, String> userAgent;

	private String className;

	private String methodName;

	/**
	 * Each argument as String.valueOf text, in call order.
	 */
	private List<String> args;

	/**
	 * 是否正常返回
	 */
	private boolean success;

	/**
	 * 异常类型
	 */
	private String exception;

	/**
	 * 异常信息
	 */
	private String message;

	/**
	 * Taken before the call starts.
	 */
	private Date startTime;

	/**
	 * 耗时(毫秒)
	 */
	private long duration;
}
