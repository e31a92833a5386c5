/*
 * Writes each APMLog as one info line: an [APM] tag, the application name, then the log as compact
 * JSON.
 */
package club.pritetro.lina.apm.event;

import club.pritetro.lina.apm.APMLog;

import lombok.AllArgsConstructor;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * 以日志输出 APM 记录
 */
@AllArgsConstructor
public class DefaultLogAPMEventListener extends APMEventListener {

	private static final Log log = Logs.get();

	private final String application;

	@Override
	public void handle(APMLog apmLog) {
		log.infof("[APM] %s %s", application, Json.toJson(apmLog, JsonFormat.compact()));
	}
}
