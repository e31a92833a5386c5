/*
 * Keeps users and their encoded passwords in two concurrent maps keyed by user name, seeded with
 * one user in the constructor. check matches a raw password against the stored encoding.
 */
package club.pritetro.lina.example;

import club.pritetro.lina.auth.encode.PasswordMatcher;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.UserDetailService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 内存中的用户, 密码以 PasswordMatcher 编码保存; oidc 时由 IAMUserDetailService 代替
 */
@Component
@Profile("!oidc")
public class ExampleUsers implements UserDetailService {

	private final Map<String, AuthUser> users = new ConcurrentHashMap<>();

	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	private final PasswordMatcher passwordMatcher;

	public ExampleUsers(PasswordMatcher passwordMatcher) {
		this.passwordMatcher = passwordMatcher;
		save(AuthUser.builder().userName("alice").roles(List.of("user")).permissions(List.of("read")).build());
		passwords.put("alice", passwordMatcher.encode("alice-secret"));
	}

	public boolean check(String name, String password) {
		// Unknown names return false without calling the matcher.
		return passwords.containsKey(name) && passwordMatcher.match(password, passwords.get(name));
	}

	@Override
	public AuthUser userByName(String userName) {
		return users.get(userName);
	}

	@Override
	public AuthUser userByToken(String token) {
		// Tokens cannot be resolved to users here, so this always returns null.
		return null;
	}

	@Override
	public void save(AuthUser user) {
		// A second save with the same user name replaces the earlier user.
		users.put(user.getUserName(), user);
	}
}
