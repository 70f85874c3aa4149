/*
 * Stand-in for the subscription SDK's start hook (the newsletter SDK can't be had): it makes the
 * SDK's manager for the application.
 */
package com.mobosquare.sdk.subscription;

import android.content.Context;

public class SubscriptionApplication {
	public static void initSubscriptionSDK(Context context) {
		SubscriptionManager.init(context);
	}
}
