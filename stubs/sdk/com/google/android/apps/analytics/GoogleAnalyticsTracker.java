/*
 * Stand-in for the Google Analytics SDK (it can't be had): keeps the tracked page views and
 * events while started; dispatch hands them on to nowhere and empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private final List<String> mQueue = new ArrayList<String>();
	private String mKey;

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String key, Context context) {
		mKey = key;
	}

	public void start(String key, int interval, Context context) {
		mKey = key;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		if (mKey != null)
			mQueue.add(category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String page) {
		if (mKey != null)
			mQueue.add(page);
	}

	public synchronized boolean dispatch() {
		boolean any = !mQueue.isEmpty();
		mQueue.clear();
		return any;
	}

	public void stop() {
		mKey = null;
	}
}
