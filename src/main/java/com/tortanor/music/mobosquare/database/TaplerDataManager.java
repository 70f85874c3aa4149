/*
 * Stores one account's id, e-mail and nickname as strings in a private SharedPreferences file and
 * rebuilds the account from them on request. init must run before getInstance, which returns null
 * until then, and the stored user id alone decides whether an account is present.
 */
package com.tortanor.music.mobosquare.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortanor.music.mobosquare.model.TaplerOwner;

/**
 * Keeps the signed-in account on the device, so that it stays signed in across restarts.
 */
public class TaplerDataManager {
	private static final String PREFERENCES = "tapler_owner";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NICK_NAME = "nick_name";

	private static TaplerDataManager sInstance;
	private final SharedPreferences mPreferences;

	private TaplerDataManager(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static TaplerDataManager init(Context context) {
		// Each call replaces the shared instance, so init should run once with a long-lived
		// context.
		sInstance = new TaplerDataManager(context);
		return sInstance;
	}

	public static TaplerDataManager getInstance() {
		return sInstance;
	}

	/**
	 * Returns null when nobody has signed in on this device.
	 */
	public TaplerOwner getOwner() {
		String userId = mPreferences.getString(KEY_USER_ID, null);
		if (userId == null) {
			return null;
		}
		// An e-mail or nickname missing from the file becomes a null field of the account, not a
		// failure.
		return new TaplerOwner(userId, mPreferences.getString(KEY_EMAIL, null), mPreferences.getString(KEY_NICK_NAME, null));
	}

	public void saveOwner(TaplerOwner owner) {
		// commit writes synchronously, so the calling thread waits for the disk write.
		mPreferences.edit().putString(KEY_USER_ID, owner.getUserId()).putString(KEY_EMAIL, owner.getEmail())
				.putString(KEY_NICK_NAME, owner.getNickName()).commit();
	}
}
