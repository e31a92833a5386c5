/*
 * Wires the OpenID Connect login beans from the lina.oidc properties. The discovery-based service
 * feeds the JWT decoder. The decoder and the user detail service feed the auth service. The
 * callback handler and controller are built on top of these. Most beans are lazy, so nothing
 * contacts the provider until a bean is first used.
 */
package club.pritetro.lina.starter.oidc;

import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.auth.service.UserDetailService;
import club.pritetro.lina.oidc.OpenIDConnectController;
import club.pritetro.lina.oidc.callback.CallbackHanlder;
import club.pritetro.lina.oidc.callback.CookieCallbackHanlder;
import club.pritetro.lina.oidc.callback.RedirctToFrontCallbackHanlder;
import club.pritetro.lina.oidc.service.CacheableOpenIDConnectionAuthService;
import club.pritetro.lina.oidc.service.OpenIDConnectService;
import club.pritetro.lina.oidc.service.user.IAMUserDetailService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * The whole configuration is skipped unless lina.oidc.enabled evaluates to true. It defaults to
 * false when the property is absent.
 */
@AllArgsConstructor
@AutoConfiguration
@ConditionalOnExpression("${lina.oidc.enabled:false}")
@EnableConfigurationProperties(OpenIDConnectConfigurationProperties.class)
public class OpenIDConnectAutoConfiguration {


    private final OpenIDConnectConfigurationProperties config;

    @Bean
    @Lazy
    OpenIDConnectService openIDConnectService() {
        return new OpenIDConnectService(config.getDiscoveryUrl(),
                config.getClientId(),
                config.getClientSecret(),
                config.getRedirectUrl());
    }

    /**
     * The decoder comes from the service built from the provider's discovery data. An
     * application-defined JWTDecoder bean replaces it.
     */
    @Bean
    @Lazy
    @ConditionalOnMissingBean
    JWTDecoder riemannJwtDecoder(OpenIDConnectService openIDConnectService) {
        return openIDConnectService.createDecoder();
    }


    /**
     * Request and response are injected when the bean is created, alongside the cookie settings
     * taken from the properties.
     */
    @Bean
    @Lazy
    @ConditionalOnMissingBean
    AuthService cacheableOpenidConnectionAuthService(JWTDecoder jwtDecoder, UserDetailService userDetailService, HttpServletRequest request, HttpServletResponse response) {
        return new CacheableOpenIDConnectionAuthService(jwtDecoder, config.getCookieSettings(), request, response, userDetailService);
    }

    @Bean
    @ConditionalOnMissingBean
    UserDetailService userDetailService() {
        return new IAMUserDetailService(config.iam() + "/api/open/%s/user-info", config.getClientId());
    }

    @Bean
    @Lazy
    @SuppressWarnings("rawtypes")
    CallbackHanlder callbackHandler(AuthService authService, OpenIDConnectService openIDConnectService) {
        // Only COOKIE uses the cookie-based handler, which needs the auth and OIDC services. Every
        // other value, including the default REDIRCT, sends the user to the success page.
        if (config.getCallbackHanlderType() == OpenIDConnectConfigurationProperties.Type.COOKIE) {
            return new CookieCallbackHanlder(config.getHanlderSuccessPage(), openIDConnectService, authService);
        }
        return new RedirctToFrontCallbackHanlder(config.getHanlderSuccessPage());
    }

    @Bean
    @Lazy
    @SuppressWarnings("rawtypes")
    OpenIDConnectController openIDConnectController(OpenIDConnectService openIDConnectService, CallbackHanlder callbackHandler, AuthService authService) {
        return new OpenIDConnectController(openIDConnectService, callbackHandler, authService);
    }
}
