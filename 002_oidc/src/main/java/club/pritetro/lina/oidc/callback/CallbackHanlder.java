package club.pritetro.lina.oidc.callback;

/**
 * OpenID Connect 回调处理器
 *
 * @param <T> 回调的响应
 */
public interface CallbackHanlder<T> {

	/**
	 * @param code  授权码
	 * @param state 发起授权时的 state
	 */
	T handle(String code, String state);
}
