/*
 * Posts each exception summary as a markdown message to a WeChat Work robot webhook, tagged with
 * the application name and the host's IP address. The IP is looked up once in init after
 * construction, and application comes from spring.application.name. Both are set only when the
 * container manages the bean; if the bean is made through the builder alone, they keep whatever
 * values were given.
 */
package club.pritetro.lina.starter.exception.event;

import jakarta.annotation.PostConstruct;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.springframework.beans.factory.annotation.Value;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WechatWorkRobotExceptionEventListener extends ExceptionEventListener {

    /**
     * Robot webhook URL that messages are posted to. It has no injection annotation, so it must be
     * set through the builder, the constructor or the setter.
     */
    String webhook;

    @Value("${spring.application.name}")
    String application;

    String ip;

    static final List<String> ignore = Lang.list("tech.riemann.axe.auth.AuthException");

    @PostConstruct
    public void init() {
        try {
            // Resolves the local host address once; an UnknownHostException is rethrown unchecked,
            // which fails bean initialization.
            this.ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Only the type, application, IP, code and message go into the markdown; the stack trace in
     * the wrapper is not sent. The post uses a JSON content type and a timeout argument of 5000,
     * and its response is not read.
     */
    @Override
    public void handleException(ExceptionWrapper wrapper) {
        // 企业微信的通知
        Http.post3(
                webhook, Json.toJson(
                        NutMap.NEW()
                                .addv("msgtype", "markdown")
                                .addv(
                                        "markdown",
                                        NutMap.NEW()
                                                .addv(
                                                        "content",
                                                        String.format(
                                                                "应用系统发生异常<font color='warning'>%s</font>，请相关同事注意。%n" +
                                                                        ">服务: <font color='comment'> %s</font>%n" +
                                                                        ">实例ip: <font color='comment'> %s</font>%n" +
                                                                        ">代码: <font color='comment'> %s</font>%n" +
                                                                        ">内容:%n`%s`%n" +
                                                                        ">",
                                                                wrapper.getType(),
                                                                application,
                                                                ip,
                                                                wrapper.getCode(),
                                                                wrapper.getMessage()
                                                        )
                                                )
                                )
                ),
                Header.create().asJsonContentType(),
                5000
        );
    }
}
