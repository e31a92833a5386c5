/*
 * Resolves access tokens to users through a remote user-info endpoint and keeps each result in a
 * Guava loading cache for 30 minutes. A separate name-keyed cache is filled only by save and read
 * by userByName, independent of the token cache. userByToken turns a cached anonymous result into
 * an AuthorizationException.
 */
package club.pritetro.lina.oidc.service.user;

import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.UserDetailService;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Logs;

@RequiredArgsConstructor
public class IAMUserDetailService implements UserDetailService {


    /**
     * Used as a format string, with clientId filling its first placeholder.
     */
    private final String iamUserInfoUrl;
    private final String clientId;

    // Users saved by name, kept apart from the token cache
    Cache<String, AuthUser> users = CacheBuilder.newBuilder()
            .concurrencyLevel(8)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .initialCapacity(10)
            .maximumSize(1000)
            .build();

    // Resolves a token to its user through the IAM user info endpoint; failures yield an anonymous user
    LoadingCache<String, AuthUser> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(8)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .initialCapacity(10)
            .maximumSize(1000)
            .recordStats()
            .build(new CacheLoader<String, AuthUser>() {
                @Override
                public AuthUser load(@Nonnull String token) throws Exception {

                    // Waits up to 5 * 1000 = 5000 ms and passes the token as a parameter named
                    // token.
                    Response response = Http.get(String.format(iamUserInfoUrl, clientId), NutMap.NEW().addv("token", token), 5 * 1000);

                    if (response.isOK()) {
                        return Json.fromJson(AuthUser.class, response.getContent());
                    } else {
                        Logs.get().debugf("获取用户信息失败,状态码:%d", response.getStatus());
                        // The anonymous user is cached like any result, so this token keeps
                        // failing without another request until its entry expires.
                        return AuthUser.anonymous();
                    }
                }
            });

    public AuthUser userByName(String username) {
        // Returns null when the name was never saved or its entry has expired.
        return users.getIfPresent(username);
    }

    public void save(AuthUser authUser) {
        users.put(authUser.getUserName(), authUser);
    }

    @Override
    public AuthUser userByToken(String accessToken) {
        try {
            final AuthUser authUser = cache.get(accessToken);
            if (authUser.isAnonymous()) {
                throw Lang.makeThrow(AuthorizationException.class, "");
            }
            return authUser;
        } catch (ExecutionException e) {
            // Reached when load throws, for example on a network failure; Guava does not cache
            // such failures, so the next call retries.
            throw Lang.wrapThrow(e);
        }
    }
}
