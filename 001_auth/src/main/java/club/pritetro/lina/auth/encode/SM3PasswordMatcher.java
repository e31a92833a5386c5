/*
 * Replaces the default password hashing and checking with the SM3 helpers, so stored hashes only
 * match through this class.
 */
package club.pritetro.lina.auth.encode;

import club.pritetro.lina.utils.codec.SM3;

public class SM3PasswordMatcher implements PasswordMatcher {
	@Override
	public String encode(String rawPassword) {
		return SM3.hashPassword(rawPassword);
	}

	@Override
	public boolean match(String rawPassword, String encodePassword) {
		return SM3.verifyPassword(rawPassword, encodePassword);
	}
}
