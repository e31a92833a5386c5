/*
 * Contract that maps a token string to the subject it names.
 */
package club.pritetro.lina.oidc.service.jwt;

public interface JwtDecoder {
    String subject(String token);
}
