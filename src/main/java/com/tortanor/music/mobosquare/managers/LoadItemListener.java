package com.tortanor.music.mobosquare.managers;

/**
 * Callbacks of an asynchronous load, on the main thread.
 */
public interface LoadItemListener<T> {
	void onLoadBegin();

	void onLoadCancel();

	void onItemNotFound();

	void onLoadComplete(T item, boolean isSuccessed);
}
