/*
 * Contract for issuing tokens and resolving the user of the current request. login stores a user
 * and writes its tokens, user, userName and optionalUser read it back in three styles, and
 * authentication gates intercepted controller calls.
 */
package club.pritetro.lina.auth.service;

import java.util.List;
import java.util.Optional;

/**
 * 认证服务
 */
public interface AuthService {

	/**
	 * 从令牌中解析出经过校验的主体(用户名), 校验失败为空
	 */
	String subject(String token);

	String token(String subject);

	String refreshToken(String subject);

	/**
	 * 登录: 写入令牌并保存用户
	 */
	AuthUser login(AuthUser user);

	void logout();

	/**
	 * 当前用户, 未登录抛出 AuthorizationException
	 */
	AuthUser user();

	String userName();

	Optional<AuthUser> optionalUser();

	/**
	 * 当前请求是否通过认证
	 */
	boolean authentication(List<String> withoutAuthenticationUrlRegulars);

	/**
	 * 当前请求携带的令牌
	 */
	String token();

	/**
	 * 当前请求携带的刷新令牌
	 */
	String refreshToken();
}
