/*
 * Stand-in for the subscription SDK's newsletter manager (the SDK can't be had): it keeps the
 * subscribed e-mail on the device and reports the subscription's begin and end to the listener
 * on the main thread.
 */
package com.mobosquare.sdk.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class SubscriptionManager {
	public interface SubscriptionListener {
		void onSubscribeBegin();

		void onSubscribeCancel();

		void onSubscribeComplete(boolean result);
	}

	private static SubscriptionManager sInstance;
	private final SharedPreferences mPreferences;
	private SubscriptionListener mListener;

	private SubscriptionManager(Context context) {
		mPreferences = context.getSharedPreferences("subscription", Context.MODE_PRIVATE);
	}

	static void init(Context context) {
		sInstance = new SubscriptionManager(context.getApplicationContext());
	}

	public static SubscriptionManager getInstance(Context context) {
		if (sInstance == null) {
			init(context);
		}
		return sInstance;
	}

	public String getSubscribedEmail() {
		return mPreferences.getString("email", null);
	}

	public void setSubscribeListener(SubscriptionListener listener) {
		mListener = listener;
	}

	public void startSubscribe(final String email, String productKey, Object extra) {
		final SubscriptionListener listener = mListener;
		if (listener != null) {
			listener.onSubscribeBegin();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean result = mPreferences.edit().putString("email", email).commit();
				if (listener != null) {
					listener.onSubscribeComplete(result);
				}
			}
		});
	}
}
