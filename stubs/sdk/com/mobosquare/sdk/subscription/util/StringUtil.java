/*
 * Stand-in for the subscription SDK's string helper (the SDK can't be had). It accepts the
 * e-mails that the app's own StringUtil accepts.
 */
package com.mobosquare.sdk.subscription.util;

import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
