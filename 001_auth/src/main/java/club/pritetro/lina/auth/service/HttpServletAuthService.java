/*
 * Authenticates servlet requests with JWT tokens, with subclasses supplying the request, response,
 * user lookup, JWT encoder and decoder, and cookie settings. Tokens are read from cookies, then
 * headers, then request parameters. subject() turns any verification failure into an empty string,
 * so a blank subject means the token was absent or invalid. user() falls back to the refresh token
 * when the access token fails and rewrites both cookies. login() sets both cookies and saves the
 * user; logout() overwrites them with a zero lifetime.
 */
package club.pritetro.lina.auth.service;

import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.jwt.JWTDecoder;
import club.pritetro.lina.auth.jwt.JWTEncoder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.log.Logs;

/**
 * HttpServlet的管理器实现类
 */
public abstract class HttpServletAuthService implements AuthService {
  protected static final String TOKEN_EXPIRED = "Token已过期!";

  public abstract HttpServletRequest getRequest();

  public abstract HttpServletResponse getResponse();

  public abstract UserDetailService userDetailService();

  public abstract JWTEncoder jwtEncoder();

  public abstract JWTDecoder jwtDecoder();

  public abstract CookieSettings cookieSettings();

  @Override
  public String subject(String token) {
    try {
      // Any exception from verification is logged at debug level and becomes "", so callers test
      // for blank instead of catching.
      return jwtDecoder().verifiedSubject(token);
    } catch (Exception e) {
      Logs.get().debug(e);
      return "";
    }
  }

  @Override
  public String token(String subject) {
    return jwtEncoder().token(subject);
  }

  @Override
  public String refreshToken(String subject) {
    return jwtEncoder().refreshToken(subject);
  }

  @Override
  public AuthUser login(AuthUser user) {
    addCookie(cookieSettings().getTokenCookieName(), user.getToken(), cookieSettings().getTokenMinutes());
    addCookie(cookieSettings().getRefreshTokenCookieName(), user.getRefreshToken(),
        cookieSettings().getRefreshTokenMinutes());

    userDetailService().save(user);
    return user;
  }

  @Override
  public void logout() {
    // A max age of 0 tells the browser to delete the cookie, so logout clears both tokens.
    addCookie(cookieSettings().getTokenCookieName(), null, 0);
    addCookie(cookieSettings().getRefreshTokenCookieName(), null, 0);
  }

  @Override
  public AuthUser user() {
    String token = token();

    String refreshToken = refreshToken();

    // Only throws when both tokens are missing; an expired access token alone still goes on to the
    // refresh path.
    if (Strings.isBlank(token) && Strings.isBlank(refreshToken)) {
      throw Lang.makeThrow(AuthorizationException.class, "用户未登录!");
    }
    String userName = subject(token);
    if (Strings.isBlank(userName)) {
      // If the refresh token is also invalid, tryRefreshToken throws with TOKEN_EXPIRED.
      return tryRefreshToken(refreshToken);
    }
    return userDetailService().userByName(userName);
  }

  @Override
  public String userName() {
    String token = token();

    String refreshToken = refreshToken();

    if (Strings.isBlank(token) && Strings.isBlank(refreshToken)) {
      // Unlike user(), this returns null instead of throwing, and it returns "" when both tokens
      // are present but fail verification.
      return null;
    }
    String userName = subject(token);
    if (Strings.isBlank(userName)) {
      userName = subject(refreshToken);
    }

    return userName;
  }

  public AuthUser tryRefreshToken(String refreshToken) {
    String userName = subject(refreshToken);
    if (Strings.isBlank(userName)) {
      throw Lang.makeThrow(AuthorizationException.class, TOKEN_EXPIRED);
    }
    AuthUser user = userDetailService().userByName(userName);
    // The new cookies carry the tokens stored on the loaded user; no token is minted here.
    addCookie(cookieSettings().getTokenCookieName(), user.getToken(), cookieSettings().getTokenMinutes());

    addCookie(cookieSettings().getRefreshTokenCookieName(), user.getRefreshToken(),
        cookieSettings().getRefreshTokenMinutes());
    return user;
  }

  public void addCookie(String name, String value, int age) {
    Cookie cookie = new Cookie(name, value);
    if (Strings.isNotBlank(cookieSettings().getPath())) {
      cookie.setPath(cookieSettings().getPath());
    }
    if (Strings.isNotBlank(cookieSettings().getDomain())) {
      cookie.setDomain(cookieSettings().getDomain());
    }
    if (cookieSettings().isSecure()) {
      cookie.setSecure(true);
    }
    if (cookieSettings().isHttpOnly()) {
      cookie.setHttpOnly(true);
    }
    // Minutes become seconds, for example the default tokenMinutes of 30 gives a max age of 1800.
    cookie.setMaxAge((int) TimeUnit.MINUTES.toSeconds(age));
    getResponse().addCookie(cookie);
  }

  @Override
  public boolean authentication(List<String> withoutAuthenticationUrlRegulars) {
    // Evaluation short-circuits, so user(), which may throw AuthorizationException, runs only when
    // skip() is false and no pattern matches the URI.
    return skip() || pass(getRequest().getRequestURI(), withoutAuthenticationUrlRegulars) || user() != null;
  }

  public boolean pass(String uri, List<String> withoutAuthenticationUrlRegulars) {
    for (String regular : withoutAuthenticationUrlRegulars) {
      // Pattern.matches needs the whole URI to match, so "/public/.*" accepts "/public/a" but
      // "/pub" does not match "/public".
      if (Pattern.matches(regular, uri)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Hook for subclasses to bypass authentication; here it never skips.
   */
  public boolean skip() {
    return false;
  }

  public String authorizationHeaderKey() {
    return "Authorization";
  }

  public String tokenKey() {
    return cookieSettings().getTokenCookieName();
  }

  public String refreshTokenKey() {
    return cookieSettings().getRefreshTokenCookieName();
  }

  @Override
  public String token() {
    String token = null;
    Cookie[] cookies = getRequest().getCookies();
    if (cookies != null) {
      for (Cookie ele : cookies) {
        // Names match ignoring case, and a blank value from one matching cookie can be replaced by
        // a later one; the loop stops at the first non-blank value.
        if (Strings.equalsIgnoreCase(ele.getName(), tokenKey())) {
          token = ele.getValue();
          if (Strings.isNotBlank(token)) {
            break;
          }
        }
      }
    }

    if (Strings.isBlank(token)) {
      token = getRequest().getHeader(authorizationHeaderKey());
      // 去掉标准的 Bearer 前缀
      if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) {
        token = token.substring(7).trim();
      }
    }

    if (Strings.isBlank(token)) {
      // Last fallbacks use the cookie name as a header name, then as a request parameter.
      token = getRequest().getHeader(tokenKey());
    }

    if (Strings.isBlank(token)) {
      token = getRequest().getParameter(tokenKey());
    }

    return token;
  }

  @Override
  public String refreshToken() {
    String refreshToken = null;

    Cookie[] cookies = getRequest().getCookies();

    if (cookies != null) {
      for (Cookie ele : cookies) {
        if (Strings.equalsIgnoreCase(ele.getName(), refreshTokenKey())) {
          refreshToken = ele.getValue();
          if (Strings.isNotBlank(refreshToken)) {
            break;
          }
        }
      }
    }

    if (Strings.isBlank(refreshToken)) {
      // No Authorization header fallback exists for the refresh token.
      refreshToken = getRequest().getHeader(refreshTokenKey());
    }

    if (Strings.isBlank(refreshToken)) {
      refreshToken = getRequest().getParameter(refreshTokenKey());
    }

    return refreshToken;
  }

  @Override
  public Optional<AuthUser> optionalUser() {
    try {
      // If user() returns null, Optional.of throws, and that is also caught and yields an empty
      // Optional.
      return Optional.of(user());
    } catch (Exception e) {
      Logs.get().debug(e);
      return Optional.empty();
    }
  }

}
