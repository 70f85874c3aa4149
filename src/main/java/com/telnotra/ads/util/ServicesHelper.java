/*
 * Starts AdService from the given context through its startService.
 */
package com.telnotra.ads.util;

import android.content.Context;

import com.telnotra.ads.view.AdService;

public class ServicesHelper {
	public static void start(Context context) {
		AdService.startService(context);
	}
}
