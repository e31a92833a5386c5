package club.pritetro.lina.apm;

import org.springframework.aop.aspectj.AspectJExpressionPointcut;

/**
 * APM 切点, 由 AspectJ 表达式决定拦截范围
 */
public class APMPointcut extends AspectJExpressionPointcut {

	private static final long serialVersionUID = 1L;
}
