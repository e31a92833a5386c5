/*
 * Checks that the default PasswordMatcher, taken through an empty anonymous subclass, and
 * SM3PasswordMatcher accept only the exact password, case included, and produce a different
 * encoding each time.
 */
package club.pritetro.lina.auth;

import static org.assertj.core.api.Assertions.assertThat;

import club.pritetro.lina.auth.encode.PasswordMatcher;
import club.pritetro.lina.auth.encode.SM3PasswordMatcher;

import org.junit.jupiter.api.Test;

class PasswordMatcherTest {

	@Test
	void matchesOnlyTheRightPassword() {
		for (PasswordMatcher matcher : new PasswordMatcher[] { new PasswordMatcher() {
		}, new SM3PasswordMatcher() }) {
			String encoded = matcher.encode("secret");
			assertThat(matcher.match("secret", encoded)).isTrue();
			assertThat(matcher.match("Secret", encoded)).isFalse();
			assertThat(matcher.encode("secret")).isNotEqualTo(encoded);
		}
	}
}
