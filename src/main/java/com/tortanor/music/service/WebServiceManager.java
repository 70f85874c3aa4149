/*
 * Gives subclasses the client, an int cache key built from any list of arguments, and get and put
 * on the cache manager it was given. It also wraps the given context as a ContextWrapper.
 */
package com.tortanor.music.service;

import android.content.Context;
import android.content.ContextWrapper;

import com.tortanor.music.cache.CacheManager;

import java.util.Arrays;

/**
 * Base of the managers that put a cache in front of a web service client.
 */
public class WebServiceManager<C> extends ContextWrapper {
	private final CacheManager<Object> mCacheManager;
	private final C mClient;

	public WebServiceManager(Context base, CacheManager<Object> cacheManager, C client) {
		super(base);
		mCacheManager = cacheManager;
		mClient = client;
	}

	protected C getClient() {
		return mClient;
	}

	protected int generateCacheKey(Object... parts) {
		// The key depends on each part's hashCode and on their order; null parts count as 0.
		return Arrays.hashCode(parts);
	}

	protected Object getCachedValue(int key) {
		return mCacheManager.get(key);
	}

	protected void cacheValue(int key, Object value) {
		mCacheManager.put(key, value);
	}
}
