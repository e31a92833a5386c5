/*
 * Verifies signed JWTs against a JWK set fetched from a configured URI and returns the subject of
 * tokens valid at the current time. The key set is loaded after construction, and the load is
 * retried every ten minutes and on demand in parse while it is still missing. parse selects the
 * key by the header's key ID and checks the signature, and subject adds the expiry and not-before
 * checks.
 */
package club.pritetro.lina.oidc.service.jwt;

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

import lombok.RequiredArgsConstructor;

import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.scheduling.annotation.Scheduled;

@RequiredArgsConstructor
public class RiemannJwtDecoder implements JwtDecoder {
    private final String jwksUri;
    private JWKSet jwkSet;
    private static final Log logger = Logs.get();

    @PostConstruct
    @Scheduled(fixedRate = 10, initialDelay = 10, timeUnit = TimeUnit.MINUTES)
    public void init() {
        try {
            // The null guard turns each call into a no-op once a set has loaded, so the schedule
            // only retries a failed first load; on failure jwkSet stays null.
            if (null == jwkSet) jwkSet = JWKSet.load(URI.create(jwksUri).toURL());
        } catch (IOException | ParseException e) {
            logger.debugf("加载jwks: %s 失败!", jwksUri);
        }
    }

    public JWT parse(String token) throws ParseException, JOSEException {
        SignedJWT jwt = SignedJWT.parse(token);
        String kid = jwt.getHeader().getKeyID();
        // 启动时未能加载的jwks在此再加载一次, 仍失败则视为无效token
        if (null == jwkSet) init();
        // A second failed load throws a JOSEException, which subject turns into null.
        if (null == jwkSet) throw new JOSEException("jwks未加载: " + jwksUri);
        JWK jwk = jwkSet.getKeyByKeyId(kid);

        if (jwk == null) {
            throw new IllegalArgumentException("No key found in JWKSet with kid: " + kid);
        }

        JWSVerifier verifier;
        // Chooses the verifier from the key type: RSA, EC, or OKP, which is built as Ed25519; any
        // other type throws.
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
                throw new IllegalArgumentException("Unexpected value: " + jwk.getKeyType());
        }

        if (!verifier.verify(jwt.getHeader(), jwt.getSigningInput(), jwt.getSignature())) {
            throw new IllegalArgumentException("Unexpected value: " + jwk.getKeyType());
        }

        return jwt;
    }

    @Override
    public String subject(String token) {
        try {
            JWTClaimsSet claims = parse(token).getJWTClaimsSet();
            Date now = new Date();
            Date expirationTime = claims.getExpirationTime();
            // A token counts as expired when now is at or after exp, so it is rejected at its
            // exact expiry instant, while an nbf equal to now is accepted.
            if (expirationTime != null && !now.before(expirationTime)) {
                return null;
            }
            Date notBeforeTime = claims.getNotBeforeTime();
            if (notBeforeTime != null && now.before(notBeforeTime)) {
                return null;
            }
            return claims.getSubject();
        } catch (ParseException | JOSEException e) {
            Logs.get().debug(e);
            return null;
        }
    }

}
