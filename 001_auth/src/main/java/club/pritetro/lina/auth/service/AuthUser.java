/*
 * Lombok data holder for a signed-in user: name, access and refresh tokens, plus the role and
 * permission codes that TokenAuthInterceptor checks against Auth annotations.
 */
package club.pritetro.lina.auth.service;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 认证用户
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AuthUser {

	private String userName;

	private String token;

	private String refreshToken;

	/**
	 * 角色编码
	 */
	private List<String> roles;

	/**
	 * 权限编码
	 */
	private List<String> permissions;

	/**
	 * 是否匿名用户
	 */
	private boolean anonymous;

	/**
	 * Sets only the anonymous flag, so roles and permissions stay null and any Auth check on this
	 * user fails.
	 */
	public static AuthUser anonymous() {
		return AuthUser.builder().anonymous(true).build();
	}
}
