package club.pritetro.lina.auth.service;

/**
 * 用户信息服务
 */
public interface UserDetailService {
  /**
   * 依据用户名获取用户信息
   * 
   * @param userName 用户名
   * @return 用户数据
   */
  AuthUser userByName(String userName);

  /**
   * 依据令牌获取用户信息
   * 
   * @param token 用户令牌
   * @return 用户数据
   */
  AuthUser userByToken(String token);

  /**
   * 保存用户信息
   * 创建或更新用户信息
   * 
   * @param user 用户信息
   */
  void save(AuthUser user);
}
