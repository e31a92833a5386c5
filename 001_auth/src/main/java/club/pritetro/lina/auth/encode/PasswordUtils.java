/*
 * Salted password encoding. The stored string is a fresh random salt followed by the Lang.sha256
 * digest of password plus salt, so verification reads the salt back from the prefix.
 */
package club.pritetro.lina.auth.encode;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Lang;
import org.nutz.lang.random.R;

/**
 * 随机盐密码工具: 编码结果为 盐 + sha256(密码 + 盐)
 */
@UtilityClass
public class PasswordUtils {

	/**
	 * @param rawPassword 明文密码
	 * @param saltLength  盐的长度
	 * @return 盐与摘要拼接的密文
	 */
	public String randomSaltEncode(String rawPassword, int saltLength) {
		return encode(rawPassword, R.sg(saltLength).next());
	}

	/**
	 * 取出密文前 saltLength 位的盐重新计算摘要并比较
	 */
	public boolean randomSaltVerify(String rawPassword, String encodePassword, int saltLength) {
		// saltLength must equal the length used when encoding. A null input, or a stored string no
		// longer than the salt, is rejected without hashing.
		if (rawPassword == null || encodePassword == null || encodePassword.length() <= saltLength) {
			return false;
		}
		// With saltLength 4 and a stored "abcd…", "abcd" is reused as the salt, and the whole
		// rebuilt string must equal the stored one.
		return encode(rawPassword, encodePassword.substring(0, saltLength)).equals(encodePassword);
	}

	/**
	 * Salt goes first so that verify can split it off by length alone.
	 */
	private String encode(String rawPassword, String salt) {
		return salt + Lang.sha256(rawPassword + salt);
	}
}
