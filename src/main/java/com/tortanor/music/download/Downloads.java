package com.tortanor.music.download;

import android.net.Uri;

/**
 * The downloads table of DownloadProvider and its status rules: 1xx pending or running, 2xx
 * success, 4xx and 5xx failed.
 */
public final class Downloads {
	public static final Uri CONTENT_URI = Uri.parse("content://com.tortanor.music.downloads/downloads");

	private Downloads() {
	}

	public static boolean isStatusCompleted(int status) {
		return isStatusSuccess(status) || isStatusError(status);
	}

	public static boolean isStatusSuccess(int status) {
		return status >= 200 && status < 300;
	}

	public static boolean isStatusError(int status) {
		return status >= 400 && status < 600;
	}
}
