/*
 * Checks compact JWS tokens against one JWK and reads their claims. A verification call parses the
 * token, rejects it if the header algorithm differs from the key's declared algorithm, and builds
 * a verifier. The verifier is Ed25519 for the EdDSA family, or comes from the default factory with
 * a key picked by key(). It then checks the signature and the exp and nbf times. verify reports a
 * boolean, verifiedPayload returns the payload or null, and verifiedSubject chains verify with
 * subject. Parse and JOSE errors are rethrown unchecked through Lang.wrapThrow instead of being
 * returned as false or null.
 */
package club.pritetro.lina.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.text.ParseException;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.lang.Lang;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class JWTDecoder {

	private JWK jwk;

	/**
	 * jwt 头部中的密钥id
	 */
	private String keyId;

	/**
	 * Picks the Java key form by algorithm family: RSA or EC public key, OKP public key for EdDSA,
	 * and otherwise treats the JWK as an octet sequence and returns its secret key, as HMAC needs.
	 */
	public Key key(JWSAlgorithm jwsAlgorithm) {
		if (RSASSAProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
			try {
				return jwk.toRSAKey().toPublicKey();
			} catch (JOSEException e) {
				throw Lang.wrapThrow(e);
			}
		}
		if (ECDSAProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
			try {
				return jwk.toECKey().toPublicKey();
			} catch (JOSEException e) {
				throw Lang.wrapThrow(e);
			}
		}
		if (EdDSAProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
			try {
				return jwk.toOctetKeyPair().toPublicKey();
			} catch (JOSEException e) {
				throw Lang.wrapThrow(e);
			}
		}
		return jwk.toOctetSequenceKey().toSecretKey();
	}

	private boolean algorithmMatches(JWSHeader header) {
		// A key with no declared algorithm accepts any header. Otherwise names must be equal: a
		// key marked RS256 rejects an ES256 header before any crypto runs.
		return jwk.getAlgorithm() == null || jwk.getAlgorithm().getName().equals(header.getAlgorithm().getName());
	}

	/**
	 * A payload that is not a JSON object skips the time checks and passes. With exp 10:00:00 and
	 * now 10:00:00, the token has already expired; with nbf at the same instant, it is already
	 * valid.
	 */
	private boolean withinValidity(Payload payload) throws ParseException {
		if (payload.toJSONObject() == null) {
			return true;
		}
		JWTClaimsSet claims = JWTClaimsSet.parse(payload.toString());
		Date now = new Date();
		Date exp = claims.getExpirationTime();
		if (exp != null && !now.before(exp)) {
			return false;
		}
		Date nbf = claims.getNotBeforeTime();
		return nbf == null || !now.before(nbf);
	}

	public boolean verify(String token) {
		try {
			JWSObject jwsObject = JWSObject.parse(token);
			JWSHeader header = jwsObject.getHeader();
			if (!algorithmMatches(header)) {
				return false;
			}
			JWSVerifier verifier;
			// EdDSA gets its own Ed25519Verifier from the public JWK; the other families get a
			// verifier from the factory, using key().
			if (EdDSAProvider.SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
				verifier = new Ed25519Verifier(jwk.toOctetKeyPair().toPublicJWK());
			} else {
				verifier = new DefaultJWSVerifierFactory().createJWSVerifier(header, key(header.getAlgorithm()));
			}
			// Because of the short-circuit, the claims are parsed only after the signature checks
			// out.
			return jwsObject.verify(verifier) && withinValidity(jwsObject.getPayload());
		} catch (ParseException | JOSEException e) {
			throw Lang.wrapThrow(e);
		}
	}

	/**
	 * Follows the same steps as verify, but a wrong algorithm, a bad signature or an out-of-range
	 * time gives null; malformed tokens still throw.
	 */
	public Payload verifiedPayload(String token) {
		try {
			JWSObject jwsObject = JWSObject.parse(token);
			// 从jws头部解析算法
			JWSHeader header = jwsObject.getHeader();
			if (!algorithmMatches(header)) {
				return null;
			}
			// 选择校验算法器
			JWSVerifier verifier;
			if (EdDSAProvider.SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
				verifier = new Ed25519Verifier(jwk.toOctetKeyPair().toPublicJWK());
			} else {
				verifier = new DefaultJWSVerifierFactory().createJWSVerifier(header, key(header.getAlgorithm()));
			}
			if (!jwsObject.verify(verifier) || !withinValidity(jwsObject.getPayload())) {
				return null;
			}
			return jwsObject.getPayload();
		} catch (ParseException | JOSEException e) {
			throw Lang.wrapThrow(e);
		}
	}

	/**
	 * Reads sub without checking the signature or the times; verifiedSubject is the checked path.
	 */
	public String subject(String token) {
		try {
			SignedJWT jwt = SignedJWT.parse(token);
			return jwt.getJWTClaimsSet().getSubject();
		} catch (ParseException e) {
			throw Lang.wrapThrow(e);
		}
	}

	/**
	 * Parses the token twice, once in verify and again in subject.
	 */
	public String verifiedSubject(String token) {
		if (verify(token)) {
			return subject(token);
		}
		return null;
	}
}
