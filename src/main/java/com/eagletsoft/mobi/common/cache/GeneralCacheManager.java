package com.eagletsoft.mobi.common.cache;

/**
 * Holds the app's ACache for general use.
 */
public class GeneralCacheManager {
	private static GeneralCacheManager instance = new GeneralCacheManager();

	private ACache cache;

	public static GeneralCacheManager getInstance() {
		return instance;
	}

	public void init(ACache cache) {
		this.cache = cache;
	}
}
