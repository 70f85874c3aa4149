/*
 * Turns the device, app and install contexts into a request's query string.
 */
package com.telnotra.ads;

import android.net.Uri;

/** The plain parameters of an ad config request. */
public class AlpAdRequestParams {
	private final AlpDeviceContext device;
	private final AlpAppContext app;
	private final AlpSharedContext shared;

	public AlpAdRequestParams(AlpDeviceContext device, AlpAppContext app, AlpSharedContext shared) {
		this.device = device;
		this.app = app;
		this.shared = shared;
	}

	/**
	 * Text values are URL-encoded: device abc, package a.b, version 7 and guid g give
	 * did=abc&pn=a.b&vc=7&cg=g.
	 */
	public String getQueryString() {
		return "did=" + Uri.encode(device.getDeviceId()) + "&pn=" + Uri.encode(app.packageName)
				+ "&vc=" + app.versionCode + "&cg=" + Uri.encode(shared.getClientGuid());
	}
}
