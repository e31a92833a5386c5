/*
 * Contract for looking up an AuthUser by its name, implemented by the application.
 */
package club.pritetro.lina.auth;

import club.pritetro.lina.auth.service.AuthUser;

public interface UserDetailService {
	// 应用自定义 通过name查找用户信息
	AuthUser userByName(String name);
}
