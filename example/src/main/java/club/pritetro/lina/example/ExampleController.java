/*
 * Exposes endpoints for trying out authentication and error handling. login checks a name and
 * password against the in-memory users, then has the auth service issue tokens and record the
 * user. The other endpoints read the current user, require a role, throw a business or an
 * unexpected exception, or validate an uploaded file.
 */
package club.pritetro.lina.example;

import club.pritetro.lina.auth.AuthenticationException;
import club.pritetro.lina.auth.aop.Auth;
import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.starter.exception.BizException;
import club.pritetro.lina.starter.file.FileTypeValidator;

import java.io.IOException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 试用各项功能的接口, 延迟创建: 启动时不连接OpenID提供方
 */
@Lazy
@RestController
@RequiredArgsConstructor
public class ExampleController {

	private final AuthService authService;

	/**
	 * Optional because ExampleUsers exists only outside the oidc profile. When it is absent, every
	 * login fails.
	 */
	private final Optional<ExampleUsers> users;

	private final FileTypeValidator fileTypeValidator;

	@PostMapping("/login")
	public AuthUser login(@RequestParam String name, @RequestParam String password) {
		if (users.isEmpty() || !users.get().check(name, password)) {
			throw Lang.makeThrow(AuthenticationException.class, "用户名或密码错误");
		}
		// The user is taken from the store and given fresh access and refresh tokens for the name
		// before being passed to login.
		AuthUser user = users.get().userByName(name);
		user.setToken(authService.token(name));
		user.setRefreshToken(authService.refreshToken(name));
		return authService.login(user);
	}

	@PostMapping("/logout")
	public void logout() {
		authService.logout();
	}

	@GetMapping("/me")
	public AuthUser me() {
		return authService.user();
	}

	@GetMapping("/reports")
	@Auth(value = "user", type = Auth.AuthType.ROLE)
	public String reports() {
		return "reports";
	}

	/**
	 * Alice holds only the user role, so she can reach /reports, but the test expects 403 here.
	 */
	@GetMapping("/admin")
	@Auth(value = "admin", type = Auth.AuthType.ROLE)
	public String admin() {
		return "admin";
	}

	@GetMapping("/biz")
	public String biz() {
		throw BizException.create("余额不足");
	}

	@GetMapping("/boom")
	public String boom() {
		throw new IllegalStateException("boom");
	}

	@PostMapping("/upload")
	public String upload(@RequestParam MultipartFile file) throws IOException {
		if (!fileTypeValidator.validate(file)) {
			throw BizException.create("不支持的文件: %s", file.getOriginalFilename());
		}
		return "ok";
	}

	@GetMapping("/ping")
	public String ping() {
		return "pong";
	}
}
