/*
 * Thin static pass-throughs to Environment for the external storage state and directory.
 */
package com.tortanor.music.util;

import java.io.File;

import android.os.Environment;

public class StorageUtil {

	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}

	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}
}
