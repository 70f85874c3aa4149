/*
 * Keeps one long, the upload statistic date, in the private "tortanor_settings" preferences; it
 * reads 0 until set, and the setter writes synchronously with commit.
 */
package com.tortanor.music.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {

	private static final String PREFERENCE_NAME = "tortanor_settings";
	private static final String KEY_UPLOAD_STATISTIC_DATE = "upload_statistic_date";

	private final SharedPreferences mPreferences;

	public SettingManager(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public long getUploadStatisticDate() {
		return mPreferences.getLong(KEY_UPLOAD_STATISTIC_DATE, 0);
	}

	public void setUploadStatisticDate(long date) {
		mPreferences.edit().putLong(KEY_UPLOAD_STATISTIC_DATE, date).commit();
	}
}
