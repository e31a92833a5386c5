package club.pritetro.lina.auth.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注 哪些方法需要特定的权限或角色
 */
@Target( { ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Auth {

	// Selects whether the codes in value() are role codes or permission codes.
	enum AuthType {
		ROLE, PERMISSION
	}

	// How several codes in value() combine: AND needs all of them, OR needs at least one.
	enum Logical {
		AND, OR
	}

	/**
	 * 权限或角色编码
	 */
	String[] value() default {};

	/**
	 * 逻辑关系 AND（且）OR（或）
	 */
	Logical logical() default Logical.AND;

	/**
	 * AuthType 类型 ROLE 角色 PERMISSION 权限 默认权限即可
	 */
	AuthType type() default AuthType.PERMISSION;

}
