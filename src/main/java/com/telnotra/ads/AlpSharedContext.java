package com.telnotra.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** What the ad config server knows this install by: a guid made once and kept. */
public class AlpSharedContext {
	private final String clientGuid;

	public AlpSharedContext(Context context) {
		SharedPreferences prefs = PreferencesHelper.getPreferences(context);
		String guid = prefs.getString("client_guid", null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			prefs.edit().putString("client_guid", guid).commit();
		}
		clientGuid = guid;
	}

	public String getClientGuid() {
		return clientGuid;
	}
}
