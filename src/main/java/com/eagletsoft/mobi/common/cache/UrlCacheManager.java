package com.eagletsoft.mobi.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Which API paths have their GET answers cached, and for how long (seconds). Keys are the
 * path followed by "?" and the request's parameters.
 */
public class UrlCacheManager {
	private static UrlCacheManager instance = new UrlCacheManager();

	private ACache cache;
	private Map<String, Integer> lifetimes = new HashMap<String, Integer>();

	public static UrlCacheManager getInstance() {
		return instance;
	}

	public void init(ACache cache) {
		this.cache = cache;
	}

	public void addSupport(String apiPath, int lifetime) {
		lifetimes.put(apiPath, lifetime);
	}

	public boolean isSupported(String apiPath) {
		return cache != null && lifetimes.containsKey(apiPath);
	}

	public String get(String key) {
		return cache.getAsString(key);
	}

	public void put(String key, String body) {
		int q = key.indexOf('?');
		Integer lifetime = lifetimes.get(q < 0 ? key : key.substring(0, q));
		if (lifetime != null) {
			cache.put(key, body, lifetime);
		}
	}
}
