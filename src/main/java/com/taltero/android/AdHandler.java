package com.taltero.android;

import android.os.Handler;
import android.os.Message;

/** On the UI thread: reports a request's result and loads the ad's HTML into the WebView. */
final class AdHandler extends Handler {
	private final TalteroAdView adView;

	AdHandler(TalteroAdView adView) {
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		String html = (String) msg.obj;
		TalteroAdViewListener listener = adView.adViewListener;
		if (html == null || html.trim().length() == 0) {
			if (listener != null)
				listener.onAdRequestFailed();
			return;
		}
		if (listener != null)
			listener.onAdRequestSuccessful();
		adView.reset();
		adView.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
