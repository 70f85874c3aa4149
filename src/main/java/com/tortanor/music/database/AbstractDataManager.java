package com.tortanor.music.database;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Base of the managers that work through this app's content providers.
 */
public abstract class AbstractDataManager {

	protected Context mContext;

	public AbstractDataManager(Context context) {
		mContext = context;
	}

	/**
	 * The authority the manifest declares for the provider class.
	 */
	public String getAuthority(Context context, Class<?> providerClass) {
		try {
			return context.getPackageManager().getProviderInfo(
					new ComponentName(context, providerClass), 0).authority;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean translateIntToBoolean(int value) {
		return value != 0;
	}
}
