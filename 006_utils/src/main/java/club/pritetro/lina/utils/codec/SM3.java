/*
 * Hashes a password with SM3 over a fresh 16-byte random salt followed by the password.
 * Verification re-hashes with the salt read back from the stored string.
 */
package club.pritetro.lina.utils.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import lombok.experimental.UtilityClass;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * 国密 SM3 摘要, 密码以 随机盐(hex)$摘要(hex) 的形式保存
 */
@UtilityClass
public class SM3 {

	private static final String SEPARATOR = "$";

	private static final SecureRandom RANDOM = new SecureRandom();

	private byte[] digest(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	public String hashPassword(String rawPassword) {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return hash(rawPassword, Hex.toHexString(salt));
	}

	public boolean verifyPassword(String rawPassword, String encodedPassword) {
		if (rawPassword == null || encodedPassword == null || !encodedPassword.contains(SEPARATOR)) {
			return false;
		}
		// The salt is the text before the first "$". Hex never contains "$", so this split cannot
		// cut the salt short.
		String salt = encodedPassword.substring(0, encodedPassword.indexOf(SEPARATOR));
		// The whole stored string is rebuilt and compared with MessageDigest.isEqual, which does
		// not return early at the first differing byte.
		return MessageDigest.isEqual(hash(rawPassword, salt).getBytes(StandardCharsets.UTF_8),
				encodedPassword.getBytes(StandardCharsets.UTF_8));
	}

	private String hash(String rawPassword, String salt) {
		// The result is 32 hex salt characters, then "$", then 64 hex digest characters: 97 in
		// total.
		return salt + SEPARATOR + Hex.toHexString(digest((salt + rawPassword).getBytes(StandardCharsets.UTF_8)));
	}
}
