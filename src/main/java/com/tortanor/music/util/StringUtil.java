package com.tortanor.music.util;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean isNickNameValid(String name) {
		return name != null && name.trim().length() > 0;
	}

	/**
	 * The value of key, or null when it is missing or JSON null.
	 */
	public static String optString(JSONObject json, String key) {
		return json == null || json.isNull(key) ? null : json.optString(key, null);
	}
}
