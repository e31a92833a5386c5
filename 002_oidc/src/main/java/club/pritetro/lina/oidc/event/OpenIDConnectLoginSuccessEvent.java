/*
 * Spring application event published after a successful OpenID Connect login; the authenticated
 * user is both the event source and the value returned by getAuthUser.
 */
package club.pritetro.lina.oidc.event;

import club.pritetro.lina.auth.service.AuthUser;

import org.springframework.context.ApplicationEvent;

/**
 * OpenIDConnect登录成功事件
 *
 */
public class OpenIDConnectLoginSuccessEvent extends ApplicationEvent {

  private static final long serialVersionUID = 1L;

  private AuthUser user;

  /**
   * @param authUser 认证用户
   */
  public OpenIDConnectLoginSuccessEvent(AuthUser authUser) {
    super(authUser);
    this.user = authUser;
  }

  /**
   * 获取认证用户
   * 
   * @return 认证用户
   */
  public AuthUser getAuthUser() {
    return user;
  }

}
