/*
 * Binds the lina.oidc settings and derives two values from them. One is the identity provider's
 * base address, taken from the discovery URL. The other is the callback URL, built from the
 * callback prefix.
 */
package club.pritetro.lina.starter.oidc;

import club.pritetro.lina.auth.service.CookieSettings;

import java.net.URI;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(value = "lina.oidc")
public class OpenIDConnectConfigurationProperties {
    boolean enabled = false;
    private String discoveryUrl;
    private String clientId;
    private String clientSecret;
    private String callbackPrefix;
    private CookieSettings cookieSettings;
    private String hanlderSuccessPage;
    private Type callbackHanlderType = Type.REDIRCT;

    public String iam() {

        URI uri = URI.create(discoveryUrl);
        return String.format("%s://%s", uri.getScheme(), uri.getHost());
    }

    public String getRedirectUrl() {
        return String.format("%s/oauth2/oidc/callback", this.callbackPrefix);
    }

    public static enum Type {
        COOKIE,
        REDIRCT;
    }

}
