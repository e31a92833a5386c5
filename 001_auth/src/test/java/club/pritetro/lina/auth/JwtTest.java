/*
 * Tests Jwks key files and the JWT encoder and decoder across the HMAC, RSA, EC and EdDSA
 * families. Keys are written under a JUnit temporary directory and loaded back by key id. Tokens
 * from the matching key pass. Expired, not-yet-valid, spliced, foreign-key and wrong-algorithm
 * tokens are refused by all three decoder checks.
 */
package club.pritetro.lina.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.jwt.Jwks;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;

import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtTest {

	@TempDir
	Path dir;

	/**
	 * Writes a key file named after the algorithm, checks that an unknown key id loads as null,
	 * and returns the key stored under kid.
	 */
	JWK key(JWSAlgorithm algorithm, Curve curve) {
		String path = dir.resolve(algorithm.getName()).toString();
		Jwks.gen(path, algorithm, algorithm.getName().startsWith("RS") ? 2048 : 512, curve, "kid");
		assertThat(Jwks.load(path, "other")).isNull();
		return Jwks.load(path, "kid");
	}

	@Test
	void signsAndVerifiesWithEveryFamily() {
		// Each row pairs an algorithm with the curve its family needs; HMAC and RSA take none.
		for (Object[] c : new Object[][] { { JWSAlgorithm.HS256, null }, { JWSAlgorithm.RS256, null },
				{ JWSAlgorithm.ES256, Curve.P_256 }, { JWSAlgorithm.EdDSA, Curve.Ed25519 } }) {
			JWSAlgorithm algorithm = (JWSAlgorithm) c[0];
			JWK jwk = key(algorithm, (Curve) c[1]);
			assertThat(jwk.getKeyID()).isEqualTo("kid");
			JWTEncoder encoder = JWTEncoder.builder().jwk(jwk).algorithm(algorithm).keyId("kid").build();
			JWTDecoder decoder = JWTDecoder.builder().jwk(jwk).keyId("kid").build();
			assertThat(decoder.verify(encoder.token("alice"))).as(algorithm.getName()).isTrue();
			assertThat(decoder.verifiedSubject(encoder.refreshToken("alice"))).isEqualTo("alice");
			// Extra claims reach the payload next to an iss claim that the encoder adds on its
			// own.
			assertThat(decoder.verifiedPayload(encoder.token("alice", Map.of("dept", "it"))).toJSONObject())
					.containsEntry("dept", "it").containsEntry("iss", "club.pritetro");
		}
	}

	@Test
	void wrongFamilyIsRefused() {
		String path = dir.resolve("k").toString();
		// A generator for one family refuses an algorithm from another, and gen refuses a
		// JWSAlgorithm built from a bare name, even HS256.
		assertThatThrownBy(() -> Jwks.hmacGenerator(JWSAlgorithm.RS256, 256, "kid")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> Jwks.eddsaGenerator(JWSAlgorithm.ES256, Curve.Ed25519, "kid")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> Jwks.gen(path, new JWSAlgorithm("HS256"), 256, null, "kid")).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void badTokensFail() {
		JWK jwk = key(JWSAlgorithm.HS256, null);
		JWTEncoder encoder = JWTEncoder.builder().jwk(jwk).algorithm(JWSAlgorithm.HS256).keyId("kid").build();
		JWTDecoder decoder = JWTDecoder.builder().jwk(jwk).keyId("kid").build();
		String expired = encoder.token("alice", Map.of(), -1, TimeUnit.SECONDS);
		// nbf one minute ahead makes the token not yet valid.
		String notYet = encoder.token("alice", Map.of("nbf", new Date(System.currentTimeMillis() + 60_000)));
		String good = encoder.token("alice");
		String[] parts = good.split("\\.");
		// Header and signature of a good token wrapped around another token's payload, so the
		// signature no longer matches.
		String tampered = parts[0] + "." + encoder.token("mallory").split("\\.")[1] + "." + parts[2];
		// Signed with a different HMAC key file, so the signature fails.
		String otherKey = JWTEncoder.builder().jwk(key(JWSAlgorithm.HS384, null)).algorithm(JWSAlgorithm.HS256).build().token("alice");
		// Same key but signed as HS384; the decoder refuses it, so it does not accept every
		// algorithm the key could check.
		String otherAlgorithm = JWTEncoder.builder().jwk(jwk).algorithm(JWSAlgorithm.HS384).build().token("alice");
		// Every bad token must fail verify and give null for both payload and subject.
		for (String token : new String[] { expired, notYet, tampered, otherKey, otherAlgorithm }) {
			assertThat(decoder.verify(token)).isFalse();
			assertThat(decoder.verifiedPayload(token)).isNull();
			assertThat(decoder.verifiedSubject(token)).isNull();
		}
	}
}
