/*
 * Verifies JWTs against a JSON Web Key Set fetched from jwksUri and reads their subject. init is
 * marked to load the set after construction and to run again every ten minutes; parse also calls
 * it when no set is held. verify and parse both find the key by the header's kid, build a verifier
 * for its key type, and check the signature and then the exp/nbf window. verify reports failure as
 * false and parse as exceptions, and subject turns parse's checked exceptions into null.
 */
package club.pritetro.lina.oidc.service.jwt;

import club.pritetro.lina.auth.jwt.JWTDecoder;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * JwksJWTGenerator
 *
 */
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class JwksJWTGenerator extends JWTDecoder {
	private static final String UNEXPECTED_VALUE = "Unexpected value: ";

	private final String jwksUri;
	/**
	 * Excluded from equals and hashCode, so two generators compare equal by jwksUri alone, whether
	 * or not their keys have loaded.
	 */
	@EqualsAndHashCode.Exclude
	private JWKSet jwkSet;

	private static final Log logger = Logs.get();

	@PostConstruct
	@Scheduled(initialDelay = 10, fixedRate = 10, timeUnit = TimeUnit.MINUTES)
	public void init() {
		try {
			// Loads only while no set is held, so scheduled runs retry a failed load but leave an
			// already loaded set unchanged.
			if (jwkSet == null) {
				jwkSet = JWKSet.load(URI.create(jwksUri).toURL());
			}
		} catch (IOException | ParseException e) {
			// A failed load leaves jwkSet null: parse loads it again when called, and verify answers
			// false until a load succeeds.
			logger.debugf("加载jwks: %s 失败!", jwksUri);
		}
	}

	@Override
	public boolean verify(String token) {
		try {
			SignedJWT jwt = SignedJWT.parse(token);
			String kid = jwt.getHeader().getKeyID();
			// The key is chosen by the kid in the token header; an unknown kid throws and ends as
			// false in the catch below.
			JWK jwk = jwkSet.getKeyByKeyId(kid);
			if (jwk == null) {
				throw new IllegalArgumentException("No key found in JWKSet with kid: " + kid);
			}

			JWSVerifier verifier;
			// The key's kty picks the verifier: RSA keys use RSASSA, EC keys ECDSA, and OKP keys
			// Ed25519; any other type is rejected.
			switch (jwk.getKeyType().getValue()) {
			case "RSA":
				verifier = new RSASSAVerifier(jwk.toRSAKey());
				break;
			case "EC":
				verifier = new ECDSAVerifier(jwk.toECKey());
				break;
			case "OKP":
				verifier = new Ed25519Verifier(jwk.toOctetKeyPair());
				break;
			default:
				throw new IllegalArgumentException(UNEXPECTED_VALUE + jwk.getKeyType());
			}

			// Short-circuits, so the exp/nbf window is checked only after the signature verifies.
			return verifier.verify(jwt.getHeader(), jwt.getSigningInput(), jwt.getSignature())
					&& isWithinValidity(jwt.getJWTClaimsSet());
		} catch (Exception e) {
			logger.debug("验证token失败!", e);
			return false;
		}
	}

	public JWT parse(String token) throws ParseException, JOSEException {
		SignedJWT jwt = SignedJWT.parse(token);
		String kid = jwt.getHeader().getKeyID();
		// 启动时未能加载的jwks在此再加载一次, 仍失败则视为无效token
		if (jwkSet == null) {
			init();
		}
		if (jwkSet == null) {
			throw new JOSEException("jwks未加载: " + jwksUri);
		}
		JWK jwk = jwkSet.getKeyByKeyId(kid);
		if (jwk == null) {
			throw new IllegalArgumentException("No key found in JWKSet with kid: " + kid);
		}

		JWSVerifier verifier;
		switch (jwk.getKeyType().getValue()) {
		case "RSA":
			verifier = new RSASSAVerifier(jwk.toRSAKey());
			break;
		case "EC":
			verifier = new ECDSAVerifier(jwk.toECKey());
			break;
		case "OKP":
			verifier = new Ed25519Verifier(jwk.toOctetKeyPair());
			break;
		default:
			throw new IllegalArgumentException(UNEXPECTED_VALUE + jwk.getKeyType());
		}
		if (verifier.verify(jwt.getHeader(), jwt.getSigningInput(), jwt.getSignature())) {
			if (!isWithinValidity(jwt.getJWTClaimsSet())) {
				throw new JOSEException("JWT is expired or not yet valid");
			}
			return jwt;
		}
		throw new IllegalArgumentException(UNEXPECTED_VALUE + jwk.getKeyType());
	}

	private static boolean isWithinValidity(JWTClaimsSet claims) {
		Date now = new Date();
		Date exp = claims.getExpirationTime();
		Date nbf = claims.getNotBeforeTime();
		// A missing exp or nbf leaves that side unbounded; when now equals exp the token is
		// already invalid, while now equal to nbf is accepted.
		return (exp == null || now.before(exp)) && (nbf == null || !now.before(nbf));
	}

	@Override
	public String subject(String token) {
		try {
			// A ParseException or JOSEException from parse, such as an unloaded key set or an
			// expired token, yields null instead of a subject.
			return parse(token).getJWTClaimsSet().getSubject();
		} catch (ParseException | JOSEException e) {
			Logs.get().debug(e);
			return null;
		}
	}

	@Override
	public String verifiedSubject(String token) {
		// parse already checks the signature and time window, so the plain subject is returned as
		// the verified one.
		return subject(token);
	}
}
