/*
 * Binds the lina.apm.* settings read by APMConfiguration: the on/off switch, whether to parse user
 * agents, which pointcut expression to use, and listener options. Nested objects are created up
 * front so their defaults apply, and so getter chains stay non-null when no nested keys are set.
 */
package club.pritetro.lina.starter.apm;

import club.pritetro.lina.starter.WechatWork;

import lombok.Data;
import lombok.Getter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 默认配置
 *
 */
@Data
@ConfigurationProperties("lina.apm")
public class APMConfigurationProerties {

    /**
     * 是否启用切面
     */
    private boolean enabled = true;

    /**
     * 是否解析userAgent
     */
    private boolean parseUA = true;

    /**
     * pointcut
     */
    private Pointcut pointcut = new Pointcut();

    /**
     * listener
     */
    private Listener listener = new Listener();

    @Data
    public static class Pointcut {

        /**
         * mode
         */
        Mode   mode      = Mode.REST_CONTROLLER;
        /**
         * execution
         */
        String execution;

        /**
         * Each mode carries a fixed pointcut expression. CUSTOMER's empty string is never used,
         * because APMConfiguration takes Pointcut.execution instead.
         */
        @Getter
        public static enum Mode {
            /**
             * 模式
             */
            REST_CONTROLLER("@within(org.springframework.web.bind.annotation.RestController)"),
            /**
             * Matches methods inside classes annotated with APM, or methods annotated with it
             * directly.
             */
            APM("@within(club.pritetro.lina.apm.APM) || @annotation(club.pritetro.lina.apm.APM)"),
            CUSTOMER(""),
            ;
            String execution;

            Mode(String execution) {
                this.execution = execution;
            }
        }

    }

    @Data
    public static class Listener {

        /**
         * 企业微信
         */
        WechatWork wechat;
        /**
         * 是否启用默认日志监听器
         */
        boolean defaultLogEnabled = true;

        /**
         * Pre-creating WechatWork lets the nested webhook key bind into an existing object.
         */
        public Listener() {
            this.wechat = new WechatWork();
        }
    }

}
