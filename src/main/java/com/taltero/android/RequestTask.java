package com.taltero.android;

import android.view.View;

import com.telnotra.ads.util.LogHelper;

/** Fetches an ad (off the UI thread) and hands its HTML, or null, to the view's handler. */
final class RequestTask implements Runnable {
	private final TalteroAdView adView;
	private final String url;

	RequestTask(TalteroAdView adView, View parent, String url) {
		this.adView = adView;
		this.url = url;
	}

	@Override
	public void run() {
		if (adView.adViewListener != null)
			adView.adViewListener.onAdRequest();
		String html = null;
		try {
			html = adView.fetchResponse(url).asString();
		} catch (Exception e) {
			LogHelper.e(adView.logTag, e.toString());
		}
		adView.handler.obtainMessage(0, html).sendToTarget();
	}
}
