/*
 * Generates and stores signing keys as JWKs. Each of the four generator factories first checks
 * that the algorithm belongs to its family, then sets kid, alg, sig use and the issue time. gen
 * sends the algorithm to the matching factory and writes the generated key to a file as Base64 of
 * its JSON. load reverses that: it decodes the file, wraps the key in a JWK set and looks it up by
 * kid. gen and load share that file format, so a file must hold exactly one key.
 */
package club.pritetro.lina.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.JWKGenerator;
import com.nimbusds.jose.jwk.gen.OctetKeyPairGenerator;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.IOException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Files;
import org.nutz.lang.Lang;
import org.nutz.lang.stream.StringInputStream;

/**
 * JSON Web Keys Util
 */
@UtilityClass
public class Jwks {

	/**
	 * Always throws; callers go on only when the algorithm passed its check.
	 */
	private void algorithmError(JWSAlgorithm jwsAlgorithm) {
		throw Lang.makeThrow(IllegalArgumentException.class, "算法不匹配:%s", jwsAlgorithm);
	}

	/**
	 * 生成HMAC密钥生成器
	 *
	 * @param jwsAlgorithm Hmac算法
	 * @param length       mac位长
	 * @return 密钥生成器
	 */
	public JWKGenerator<OctetSequenceKey> hmacGenerator(JWSAlgorithm jwsAlgorithm, final int length, String keyId) {
		// Membership is tested with ==, so only the library's own constant instances pass, not an
		// equal algorithm built separately.
		if (JWSAlgorithm.Family.HMAC_SHA.stream().noneMatch(item -> item == jwsAlgorithm)) {
			algorithmError(jwsAlgorithm);
		}
		// length is the key size in bits.
		return new OctetSequenceKeyGenerator(length).keyID(keyId).algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE).issueTime(new Date());
	}

	public JWKGenerator<ECKey> ecGenerator(JWSAlgorithm jwsAlgorithm, final Curve curve, String keyId) {
		if (JWSAlgorithm.Family.EC.stream().noneMatch(item -> item == jwsAlgorithm)) {
			algorithmError(jwsAlgorithm);
		}

		// The curve is passed through unchecked against the algorithm; a mismatch is left to the
		// generator or to later signing.
		return new ECKeyGenerator(curve).keyID(keyId).algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE).issueTime(new Date());
	}

	public JWKGenerator<OctetKeyPair> eddsaGenerator(JWSAlgorithm jwsAlgorithm, final Curve curve, String keyId) {
		if (JWSAlgorithm.Family.ED.stream().noneMatch(item -> item == jwsAlgorithm)) {
			algorithmError(jwsAlgorithm);
		}

		return new OctetKeyPairGenerator(curve).keyID(keyId).algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE).issueTime(new Date());
	}

	public JWKGenerator<RSAKey> rsaGenerator(JWSAlgorithm jwsAlgorithm, int length, String keyId) {
		if (JWSAlgorithm.Family.RSA.stream().noneMatch(item -> item == jwsAlgorithm)) {
			algorithmError(jwsAlgorithm);
		}
		// length is the RSA modulus size in bits.
		return new RSAKeyGenerator(length).keyID(keyId).algorithm(jwsAlgorithm).keyUse(KeyUse.SIGNATURE).issueTime(new Date());
	}

	/**
	 * 生成keyStore
	 *
	 * @param length       长度
	 */
	public void gen(String keyStorePath, JWSAlgorithm jwsAlgorithm, final int length, final Curve curve, String keyId) {
		// length is used only for HMAC and RSA, and curve only for EC and EdDSA; the other
		// argument is ignored.
		JWKGenerator<? extends JWK> generator = null;
		if (JWSAlgorithm.Family.HMAC_SHA.stream().anyMatch(item -> item == jwsAlgorithm)) {
			generator = hmacGenerator(jwsAlgorithm, length, keyId);
		} else if (JWSAlgorithm.Family.RSA.stream().anyMatch(item -> item == jwsAlgorithm)) {
			generator = rsaGenerator(jwsAlgorithm, length, keyId);
		} else if (JWSAlgorithm.Family.EC.stream().anyMatch(item -> item == jwsAlgorithm)) {
			generator = ecGenerator(jwsAlgorithm, curve, keyId);
		} else if (JWSAlgorithm.Family.ED.stream().anyMatch(item -> item == jwsAlgorithm)) {
			generator = eddsaGenerator(jwsAlgorithm, curve, keyId);
		}
		if (generator != null) {
			try {
				JWK jwk = generator.generate();

				// Stores the full JSON text, private members included, encoded with the platform
				// default charset and then Base64.
				Files.write(Files.createFileIfNoExists2(keyStorePath), Base64.getEncoder().encodeToString(jwk.toString().getBytes()));
				// Returning here means that reaching the throw below can only mean no family
				// matched.
				return;
			} catch (JOSEException e) {
				throw Lang.wrapThrow(e);
			}
		}
		// Any algorithm outside the four families, such as null or an unknown name, ends here.
		throw Lang.makeThrow(IllegalArgumentException.class, "算法:%s 没有找到对应的实现", jwsAlgorithm);
	}

	/**
	 * 加载解码Jwt密钥到JWK中
	 *
	 * @return kid对应的JWK
	 */
	public JWK load(String keyStorePath, String kid) {
		try {
			// jwk 集合
			JWKSet keyset = JWKSet.load(new StringInputStream(String.format("{\"keys\":[%s]}", new String(Base64.getDecoder().decode(Files.read(keyStorePath))))));
			// 从jwk集合中获取对应的jwk
			return keyset.getKeyByKeyId(kid);
		} catch (IOException | ParseException e) {
			throw Lang.wrapThrow(e);
		}

	}

}
