/*
 * Builds the authentication beans from properties bound by AuthAutoConfigurationPeroperties. It
 * loads a JWK from a key store file, generating the file first if it is absent, and shares that
 * key and key ID between a JWT encoder and decoder. An AuthService is built on the codecs, and a
 * token interceptor is built over that service. Most beans back off when the application defines
 * its own, and AuthService exists only when a UserDetailService bean is present.
 */
package club.pritetro.lina.starter.auth;

import club.pritetro.lina.auth.aop.TokenAuthInterceptor;
import club.pritetro.lina.auth.encode.PasswordMatcher;
import club.pritetro.lina.auth.encode.SM3PasswordMatcher;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;
import club.pritetro.lina.auth.jwt.Jwks;
import club.pritetro.lina.auth.service.AuthService;
import club.pritetro.lina.auth.service.UserDetailService;
import club.pritetro.lina.auth.service.impl.DefaultAuthService;
import club.pritetro.lina.starter.oidc.OpenIDConnectAutoConfiguration;

import com.nimbusds.jose.jwk.JWK;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.nutz.lang.Files;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * 认证授权相关自动配置
 */
@AutoConfiguration
@EnableConfigurationProperties(AuthAutoConfigurationPeroperties.class)
@AutoConfigureAfter(OpenIDConnectAutoConfiguration.class)
public class AuthAutoConfiguration {

	/**
	 * SM3匹配器
	 */
	@Bean
	@ConditionalOnMissingBean
	PasswordMatcher passwordMatcher() {
		// An application's own PasswordMatcher bean replaces this one.
		return new SM3PasswordMatcher();
	}

	/**
	 * JWKS, 密钥库文件不存在时先生成
	 * 
	 * @param config
	 */
	@Bean
	JWK jwk(final AuthAutoConfigurationPeroperties config) {
		// The key store is generated only when no file exists at the configured path, so an
		// existing key is reused across restarts; generation uses the configured algorithm, key
		// length, curve and key ID.
		if (Files.findFile(config.getJwt().getKeyStorePath()) == null)
			Jwks.gen(config.getJwt().getKeyStorePath(), config.getJwt().getAlgorithm().getJwsAlgorithm(),
					config.getJwt().getKeyLenght(), config.getJwt().getCurve().getOrigin(), config.getJwt().getKeyID());
		// In both cases the key is read back from the same path by key ID, so a freshly generated
		// file is loaded the same way as an existing one.
		return Jwks.load(config.getJwt().getKeyStorePath(), config.getJwt().getKeyID());
	}

	/**
	 * JWTEncoder
	 * 
	 * @param config
	 * @param jwk
	 */
	@Bean
	@ConditionalOnBean(JWK.class)
	@ConditionalOnMissingBean
	JWTEncoder jwtEncoder(final AuthAutoConfigurationPeroperties config, final JWK jwk) {
		// Issuer, term and its unit come from config, and the JWK and key ID are the same ones the
		// decoder below uses.
		return JWTEncoder.builder().algorithm(config.getJwt().getAlgorithm().getJwsAlgorithm())
				.unit(config.getJwt().getUnit()).term(config.getJwt().getTerm()).issuer(config.getJwt().getIssuer())
				.jwk(jwk).keyId(config.getJwt().getKeyID()).build();
	}

	/**
	 * JWTDecoder
	 * 
	 * @param config
	 * @param jwk
	 */
	@Bean
	@ConditionalOnBean(JWK.class)
	@ConditionalOnMissingBean
	JWTDecoder jwtDecoder(final AuthAutoConfigurationPeroperties config, final JWK jwk) {
		return JWTDecoder.builder().jwk(jwk).keyId(config.getJwt().getKeyID()).build();
	}

	/**
	 * 认证服务
	 *
	 * @param userDetailService
	 * @param jwtEncoder
	 * @param jwtDecoder
	 * @param request
	 * @param response
	 * @param config
	 */
	@Bean
	@ConditionalOnBean(UserDetailService.class)
	@ConditionalOnMissingBean
	AuthService authService(final UserDetailService userDetailService, final JWTEncoder jwtEncoder,
			final JWTDecoder jwtDecoder, final HttpServletRequest request, final HttpServletResponse response,
			final AuthAutoConfigurationPeroperties config) {
		// Spring injects proxies for the request and response that resolve to the current HTTP
		// exchange, which lets this singleton service reach it; cookie settings come from config.
		return new DefaultAuthService(jwtEncoder, jwtDecoder, userDetailService, config.getCookieSettings(), request,
				response);
	}

	/**
	 * 令牌认证拦截器
	 * 
	 * @param authService
	 * @param configurationPeroperties
	 */
	@Bean
	@ConditionalOnBean(AuthService.class)
	TokenAuthInterceptor tokenAuthInterceptor(@Lazy final AuthService authService,
			final AuthAutoConfigurationPeroperties configurationPeroperties) {
		// The @Lazy parameter gives the interceptor a proxy whose AuthService target is looked up
		// on first call; the URL regular expressions come from withoutAuthenticationUrlRegulars.
		return new TokenAuthInterceptor(authService, configurationPeroperties.getWithoutAuthenticationUrlRegulars());
	}

}
