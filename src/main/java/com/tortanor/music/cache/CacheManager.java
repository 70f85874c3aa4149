package com.tortanor.music.cache;

/**
 * Values kept under int keys.
 */
public interface CacheManager<T> {
	/** Null when nothing is kept under the key. */
	T get(int key);

	/** A null value drops the key. */
	void put(int key, T value);
}
