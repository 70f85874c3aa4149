/*
 * Callbacks for each stage of an ad's request, display, click and app install.
 */
package com.taltero.android;

public interface TalteroAdViewListener {
	void onAdClick(String url);

	void onAdDisplayFailed();

	void onAdDisplaySuccessful();

	void onAdRequest();

	void onAdRequestFailed();

	void onAdRequestSuccessful();

	void onAppInstall();
}
