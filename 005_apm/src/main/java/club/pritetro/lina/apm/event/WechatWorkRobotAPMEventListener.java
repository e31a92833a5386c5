/*
 * Posts each APMLog to a WeChat Work robot webhook as a markdown message. The title is coloured
 * info on success and warning otherwise, followed by quoted lines for service, URL, user, IP, user
 * agent, method, result, start time and duration. application comes from spring.application.name
 * when the listener is a Spring bean, or from the builder.
 */
package club.pritetro.lina.apm.event;

import club.pritetro.lina.apm.APMLog;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.json.Json;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;
import org.springframework.beans.factory.annotation.Value;

/**
 * 企业微信机器人 APM 通知
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WechatWorkRobotAPMEventListener extends APMEventListener {

	String webhook;

	@Value("${spring.application.name}")
	String application;

	@Override
	public void handle(APMLog log) {
		// On failure the result line shows the exception type and message, e.g.
		// java.lang.IllegalStateException: boom; on success it shows returned.
		String content = String.format("应用调用记录<font color='%s'>%s</font>%n" +
				">服务: <font color='comment'> %s</font>%n" +
				">地址: <font color='comment'> %s</font>%n" +
				">用户: <font color='comment'> %s</font>%n" +
				">IP: <font color='comment'> %s</font>%n" +
				">UA: <font color='comment'> %s</font>%n" +
				">方法: <font color='comment'> %s.%s</font>%n" +
				">结果: <font color='comment'> %s</font>%n" +
				">开始: <font color='comment'> %s</font>%n" +
				">耗时: <font color='comment'> %d ms</font>",
				log.isSuccess() ? "info" : "warning", log.isSuccess() ? "成功" : "异常",
				application, log.getUrl(), log.getUser(), log.getIp(), log.getUserAgent(),
				log.getClassName(), log.getMethodName(),
				log.isSuccess() ? "returned" : log.getException() + ": " + log.getMessage(),
				Times.sDTms2(log.getStartTime()), log.getDuration());
		// The JSON body nests the text as markdown.content beside msgtype markdown and is sent
		// with a 5000 timeout; the returned response is ignored.
		Http.post3(webhook,
				Json.toJson(NutMap.NEW().addv("msgtype", "markdown").addv("markdown", NutMap.NEW().addv("content", content))),
				Header.create().asJsonContentType(), 5000);
	}
}
