package com.telnotra.ads;

import android.content.Context;

import java.util.UUID;

/** What the ad config server knows this install by: a guid made once and kept. */
public class AlpSharedContext {
	private final String clientGuid;

	public AlpSharedContext(Context context) {
		String guid = PreferencesHelper.getPreferences(context).getString("client_guid", null);
		clientGuid = guid != null ? guid : UUID.randomUUID().toString();
	}

	public String getClientGuid() {
		return clientGuid;
	}
}
