/*
 * Hashes and checks passwords through PasswordUtils random-salt helpers, passing the same argument
 * 5 to both.
 */
package club.pritetro.lina.auth.encode;

public interface PasswordMatcher {

	default String encode(String rawPassword) {
		return PasswordUtils.randomSaltEncode(rawPassword, 5);
	}

	default boolean match(String rawPassword, String encodePassword) {
		return PasswordUtils.randomSaltVerify(rawPassword, encodePassword, 5);
	}
}
