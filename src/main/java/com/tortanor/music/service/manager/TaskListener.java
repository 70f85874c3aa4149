/*
 * Callbacks that report an async task's start, cancellation and completion.
 */
package com.tortanor.music.service.manager;

public interface TaskListener<R> {
	void onTaskBegin();
	void onTaskCancel();
	void onTaskComplete(boolean result, R aResult);
}
