/*
 * Reads the app's package name and version code.
 */
package com.telnotra.ads;

import android.content.Context;
import android.content.pm.PackageManager;

public class AlpAppContext {
	final String packageName;
	int versionCode;

	public AlpAppContext(Context context) {
		packageName = context.getPackageName();
		// If the package can't be found, versionCode stays 0.
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
