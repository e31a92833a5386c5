/*
 * Resolves tokens to users by calling a remote user-info endpoint and caching each result per
 * token for thirty minutes. userByToken reads through the cache, whose loader makes the HTTP call.
 * An anonymous result is evicted and raised as an authorization failure, so the next call retries
 * the endpoint. save seeds the cache directly, and userByName searches only users already cached.
 */
package club.pritetro.lina.oidc.service;

import club.pritetro.lina.auth.AuthorizationException;
import club.pritetro.lina.auth.service.AuthUser;
import club.pritetro.lina.auth.service.UserDetailService;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Logs;

public class IAMUserDetailService implements UserDetailService {

	private final String iamUserInfoUrl;

	private final String clientId;

	LoadingCache<String, AuthUser> cache = CacheBuilder.newBuilder()
			// 控制并发级别(写)
			.concurrencyLevel(8)
			// 指定集合中的条目在写入后的一段时间后失效的特征
			// The length of time after an entry is created.
			.expireAfterWrite(30, TimeUnit.MINUTES)
			// 不指定初始容量使用默认的初始值16
			// 设置当前集合的创建容量
			.initialCapacity(10)
			// 设置大小
			.maximumSize(1000)
			// 指定集合开启记录内部状态的可变功能
			.recordStats()
			// 设置要采用的内建的缓存加载的机制
			.build(new CacheLoader<String, AuthUser>() {

				@Override
				public AuthUser load(@Nonnull String key) throws Exception {
					// The URL is a format string that takes clientId; the token is sent as a query
					// parameter with a 5000 ms timeout.
					Response response = Http.get(String.format(iamUserInfoUrl, clientId),
							NutMap.NEW().addv("token", key), 5000);
					if (response.isOK()) {
						AuthUser user = Json.fromJson(AuthUser.class, response.getContent());
						// An empty body maps to anonymous rather than null, because a Guava loader
						// must not return null.
						return user == null ? AuthUser.anonymous() : user;
					}
					Logs.get().debugf("获取用户信息失败,状态码:%d", response.getStatus());
					return AuthUser.anonymous();
				}
			});

	@Override
	public AuthUser userByToken(String token) {
		if (Strings.isBlank(token))
			throw Lang.makeThrow("空token");
		try {
			AuthUser authUser = cache.get(token);
			if (authUser.isAnonymous()) {
				// Evicting the entry keeps a failed lookup from being served for the whole expiry
				// window.
				cache.invalidate(token);
				throw Lang.makeThrow(AuthorizationException.class, "");
			}
			return authUser;
		} catch (ExecutionException e) {
			throw Lang.wrapThrow(e);
		}
	}

	/**
	 * Returns null when no cached user matches, including users that have expired or been evicted.
	 */
	@Override
	public AuthUser userByName(String userName) {
		// 在已缓存的用户中按用户名查找
		return cache.asMap().values().stream().filter(u -> Strings.equals(userName, u.getUserName())).findFirst()
				.orElse(null);
	}

	@Override
	public void save(AuthUser user) {
		// Keyed by the user's own token, so a later userByToken call with that token needs no
		// remote call.
		cache.put(user.getToken(), user);
	}

	public IAMUserDetailService(final String iamUserInfoUrl, final String clientId) {
		this.iamUserInfoUrl = iamUserInfoUrl;
		this.clientId = clientId;
	}

}
