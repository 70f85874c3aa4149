package com.tortanor.music.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the values in memory for the life of the process.
 */
public class BasicCacheManager<T> implements CacheManager<T> {
	private final Map<Integer, T> mValues = new ConcurrentHashMap<Integer, T>();

	@Override
	public T get(int key) {
		return mValues.get(key);
	}

	@Override
	public void put(int key, T value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
	}
}
