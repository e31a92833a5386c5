/*
 * Builds signed JWTs from one JWK. Each token gets a header with the configured algorithm, typ JWT
 * and keyId. The claim-based overloads all end in the four-argument token. That method sets sub,
 * exp, iat, nbf and iss, adds the caller's claims, and signs the resulting payload through
 * token(Payload). Builder defaults give one day of life and a fixed issuer.
 */
package club.pritetro.lina.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.factories.DefaultJWSSignerFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class JWTEncoder {

	private JWK jwk;

	private JWSAlgorithm algorithm;

	/**
	 * 默认1天
	 */
	@Builder.Default
	private long term = 1;

	/**
	 * 默认 term天
	 */
	@Builder.Default
	private TimeUnit unit = TimeUnit.DAYS;

	/**
	 * jwt 的签署者
	 */
	@Builder.Default
	private String issuer = "club.pritetro";

	/**
	 * jwt 头部中的密钥id
	 */
	private String keyId;

	/**
	 * Builds a new signer from the JWK on every call, so the JWK must hold private or secret
	 * material of a kind the factory supports.
	 */
	public JWSSigner signer() {
		try {
			return new DefaultJWSSignerFactory().createJWSSigner(jwk);
		} catch (JOSEException e) {
			throw Lang.wrapThrow(e);
		}
	}

	public String token(Payload payload) {
		// algorithm must be set, since it is the only header value the builder is given up front.
		JWSHeader jwsHeader = new JWSHeader.Builder(algorithm).type(JOSEObjectType.JWT).keyID(keyId).build();
		JWSObject jwsObject = new JWSObject(jwsHeader, payload);
		try {
			jwsObject.sign(signer());
			return jwsObject.serialize();
		} catch (JOSEException e) {
			throw Lang.wrapThrow(e);
		}
	}

	/**
	 * @param subject 一般为用户id
	 * @param claims  自定义 不包含 exp exptime issueTime issuer起码这四个不能覆盖的数据
	 * @return jwt token字符串
	 */
	public String token(String subject, Map<String, ?> claims) {
		return token(subject, claims, term, unit);
	}

	public String token(String subject, Map<String, ?> claims, final long term, final TimeUnit unit) {
		// exp is now plus the term converted to milliseconds: term 1 with DAYS adds 86,400,000 ms.
		// iat and nbf each read the clock separately.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().subject(subject).expirationTime(Times.D(System.currentTimeMillis() + unit.toMillis(term)))
				.issueTime(Times.now()).notBeforeTime(Times.now()).issuer(issuer);
		// Custom claims are applied after the standard ones, so a key such as exp or iss replaces
		// the computed value.
		if (Lang.isNotEmpty(claims)) {
			claims.entrySet().stream().forEach(e -> builder.claim(e.getKey(), e.getValue()));
		}
		return token(builder.build().toPayload());
	}

	/**
	 * @param subject 一般为用户id
	 * @return jwt token字符串
	 */
	public String token(String subject) {
		// Passes an empty map, so the token carries only the standard claims.
		return token(subject, NutMap.NEW());
	}

	/**
	 * 默认刷新为2个term的时间
	 */
	public String refreshToken(String subject) {
		// Uses the instance's unit with twice its term, such as 1 DAYS giving 2 days, whatever
		// term the caller's tokens use.
		return token(subject, NutMap.NEW(), this.term * 2, this.unit);
	}
}
