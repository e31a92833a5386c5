package club.pritetro.lina.starter;

import lombok.Data;

/**
 * 企业微信机器人
 *
 */
@Data
public class WechatWork {

    /**
     * webhook 地址
     */
    String webhook;

}
