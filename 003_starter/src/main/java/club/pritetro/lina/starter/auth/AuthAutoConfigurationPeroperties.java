/*
 * Binds the lina.auth.* settings: regular expressions for URLs that skip authentication, the token
 * cookie settings, and a nested jwt group holding the key-store path, signing algorithm, key size
 * or curve, key ID, issuer and a lifetime given as term counted in unit, one day by default.
 * Algorithm and Curve wrap the nimbus constants so a setting is written by constant name, e.g.
 * lina.auth.jwt.algorithm=ES256.
 */
package club.pritetro.lina.starter.auth;

import club.pritetro.lina.auth.service.CookieSettings;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证授权配置
 */
@Data
@ConfigurationProperties("lina.auth")
public class AuthAutoConfigurationPeroperties {

	/**
	 * 无需认证的地址(正则表达式)
	 */
	private List<String> withoutAuthenticationUrlRegulars = new ArrayList<>();

	/**
	 * 令牌 Cookie 配置
	 */
	private CookieSettings cookieSettings = new CookieSettings();

	private Jwt jwt = new Jwt();

	@Data
	public static class Jwt {

		/**
		 * 密钥库文件路径, 不存在时生成
		 */
		private String keyStorePath = "lina.jwks";

		/**
		 * The default HS256 is an HMAC algorithm, so keyLenght applies and curve does not.
		 */
		private Algorithm algorithm = Algorithm.HS256;

		/**
		 * 密钥位长(HMAC 和 RSA)
		 */
		private int keyLenght = 256;

		/**
		 * 曲线(EC 和 EdDSA)
		 */
		private Curve curve = Curve.P_256;

		private String keyID = "lina";

		private TimeUnit unit = TimeUnit.DAYS;

		private long term = 1;

		private String issuer = "club.pritetro";
	}

	/**
	 * 签名算法, 对应 nimbus 的 JWSAlgorithm 常量
	 */
	@Getter
	@AllArgsConstructor
	public enum Algorithm {
		HS256(JWSAlgorithm.HS256), HS384(JWSAlgorithm.HS384), HS512(JWSAlgorithm.HS512),
		RS256(JWSAlgorithm.RS256), RS384(JWSAlgorithm.RS384), RS512(JWSAlgorithm.RS512),
		ES256(JWSAlgorithm.ES256), ES384(JWSAlgorithm.ES384), ES512(JWSAlgorithm.ES512),
		EdDSA(JWSAlgorithm.EdDSA);

		private final JWSAlgorithm jwsAlgorithm;
	}

	/**
	 * 曲线, 对应 nimbus 的 Curve 常量
	 */
	@Getter
	@AllArgsConstructor
	public enum Curve {
		P_256(com.nimbusds.jose.jwk.Curve.P_256), P_384(com.nimbusds.jose.jwk.Curve.P_384),
		P_521(com.nimbusds.jose.jwk.Curve.P_521), Ed25519(com.nimbusds.jose.jwk.Curve.Ed25519);

		/**
		 * Written fully qualified because this enum's own name Curve hides the nimbus Curve type.
		 */
		private final com.nimbusds.jose.jwk.Curve origin;
	}
}
