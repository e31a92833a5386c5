/*
 * Spring AOP advisor that is also its own advice. matches selects every method carrying a
 * request-mapping annotation, and invoke runs around each such call. A call whose request fails
 * AuthService.authentication, given the URL regular expressions that may exempt it, is stopped
 * first. Otherwise the Auth annotation on the method, or failing that on the target class, is
 * compared with the current user's roles or permissions. A mismatch raises AuthorizationException
 * before the controller method runs.
 */
package club.pritetro.lina.auth.aop;

import club.pritetro.lina.auth.AuthenticationException;
import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.auth.service.AuthUser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.nutz.lang.Lang;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 令牌认证拦截器: 拦截控制器的请求映射方法, 校验登录状态及 {@link Auth} 标注的角色或权限
 */
public class TokenAuthInterceptor extends StaticMethodMatcherPointcutAdvisor implements MethodInterceptor {

	private static final long serialVersionUID = 1L;

	private final transient AuthService authService;

	/**
	 * Handed unchanged to AuthService.authentication, which decides how they are matched against
	 * the request; the tests exempt /open with "/open.*".
	 */
	private final List<String> withoutAuthenticationUrlRegulars;

	public TokenAuthInterceptor(AuthService authService, List<String> withoutAuthenticationUrlRegulars) {
		this.authService = authService;
		this.withoutAuthenticationUrlRegulars = withoutAuthenticationUrlRegulars;
		// Registers this same object as the advice, so the pointcut in matches and the checks in
		// invoke live in one instance.
		setAdvice(this);
	}

	@Override
	public boolean matches(Method method, Class<?> targetClass) {
		// 只拦截 @RequestMapping 及其组合注解(@GetMapping 等)标注的方法
		return AnnotatedElementUtils.hasAnnotation(method, RequestMapping.class);
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (!authService.authentication(withoutAuthenticationUrlRegulars)) {
			throw Lang.makeThrow(AuthenticationException.class, "身份认证失败!");
		}
		// 方法上的注解优先, 其次是类上的
		Auth auth = AnnotatedElementUtils.findMergedAnnotation(invocation.getMethod(), Auth.class);
		// getThis can be null, and then the class-level lookup is skipped; AopUtils.getTargetClass
		// looks past an AOP proxy to the real class.
		if (auth == null && invocation.getThis() != null) {
			auth = AnnotatedElementUtils.findMergedAnnotation(AopUtils.getTargetClass(invocation.getThis()), Auth.class);
		}
		// An Auth with no values demands nothing, so the user is not even loaded. Because the
		// method annotation wins, a bare @Auth on a method also cancels a class-level requirement.
		if (auth != null && auth.value().length > 0 && !granted(auth, authService.user())) {
			throw Lang.makeThrow(AuthorizationException.class, "没有权限进行操作!");
		}
		return invocation.proceed();
	}

	private boolean granted(Auth auth, AuthUser user) {
		// ROLE reads the user's roles and any other type reads permissions; a user whose chosen
		// list is null is refused.
		List<String> owned = auth.type() == Auth.AuthType.ROLE ? user.getRoles() : user.getPermissions();
		if (owned == null) {
			return false;
		}
		// AND needs every listed value, while OR needs just one. For example, roles [ops] pass an
		// OR over {admin, ops}, but permissions [read] fail an AND over {read, write}.
		return auth.logical() == Auth.Logical.AND ? owned.containsAll(Arrays.asList(auth.value()))
				: Arrays.stream(auth.value()).anyMatch(owned::contains);
	}
}
