/*
 * Reads the device's Android ID once, when constructed.
 */
package com.telnotra.ads;

import android.content.Context;
import android.provider.Settings;

public class AlpDeviceContext {
	private final String deviceId;

	public AlpDeviceContext(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Falls back to "Emulator" when the setting returns null.
		deviceId = id != null ? id : "Emulator";
	}

	public String getDeviceId() {
		return deviceId;
	}
}
