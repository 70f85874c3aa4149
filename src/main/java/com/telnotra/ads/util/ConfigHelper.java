package com.telnotra.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnotra.ads.AlpDeviceContext;
import com.telnotra.ads.AlpSecurityUtil;
import com.telnotra.ads.PreferencesHelper;
import com.telnotra.ads.entity.BetaAdPolicyItem;
import com.telnotra.ads.entity.MainConfigSpec;

/** Reads the main config that AdService stored (encrypted). */
public class ConfigHelper {
	private static MainConfigSpec mainConfigSpec;

	/** Returns the policies, or null while no readable config is stored. */
	public static BetaAdPolicyItem getConfigInfo(Context context) {
		SharedPreferences prefs = PreferencesHelper.getPreferences(context);
		String config = prefs.getString("main_config", null);
		if (config == null)
			return null;
		try {
			mainConfigSpec = new MainConfigSpec().parseMainConfig(AlpSecurityUtil.decrypt(config,
					prefs.getLong("key", 0), new AlpDeviceContext(context).getDeviceId()));
		} catch (Exception e) {
			LogHelper.e("ConfigHelper", e.toString());
			return null;
		}
		return mainConfigSpec.mPolicy;
	}

	/** The main config that the last getConfigInfo read. */
	public static MainConfigSpec getMainConfigSpec() {
		return mainConfigSpec;
	}

	public static boolean isTestMode(Context context) {
		return PreferencesHelper.getPreferences(context).getBoolean("isTestMode", false);
	}
}
