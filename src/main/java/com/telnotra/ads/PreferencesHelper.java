/*
 * Opens the app-private preference files, by default the "ads_config" file that holds the ad
 * settings.
 */
package com.telnotra.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	public static SharedPreferences getPreferences(Context context) {
		return getPreferences(context, "ads_config");
	}

	public static SharedPreferences getPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
