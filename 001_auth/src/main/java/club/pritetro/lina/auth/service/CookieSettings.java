package club.pritetro.lina.auth.service;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 令牌 Cookie 配置
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CookieSettings {
  /**
   * Cookie 域名(默认为当前域名)
   */
  private String domain;

  /**
   * Cookie 路径(默认: /)
   */
  @Builder.Default
  private String path = "/";

  /**
   * Cookie 是否只允许 https 请求(默认: false)
   */
  @Builder.Default
  private boolean secure = false;

  /**
   * Cookie 是否禁止 js 获取(默认: false)
   */
  @Builder.Default
  private boolean httpOnly = false;

  /**
   * 令牌的 Cookie 键名
   */
  @Builder.Default
  private String tokenCookieName = "token";

  /**
   * 令牌的有效时间(分钟)
   */
  @Builder.Default
  private int tokenMinutes = 30;

  /**
   * 刷新令牌的 Cookie 键名
   */
  @Builder.Default
  private String refreshTokenCookieName = "refreshToken";

  /**
   * 刷新令牌的有效时间(分钟)
   */
  @Builder.Default
  private int refreshTokenMinutes = 60;
}
