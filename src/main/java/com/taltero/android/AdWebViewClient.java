package com.taltero.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports whether the ad's page showed, and turns a click into the listener's onAdClick and a view
 * of the link; a link to an app that is already installed is reported as onAppInstall.
 */
final class AdWebViewClient extends WebViewClient {
	private final TalteroAdView adView;
	private boolean failed;

	AdWebViewClient(TalteroAdView adView) {
		this.adView = adView;
	}

	void reset() {
		failed = false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		failed = true;
		if (adView.adViewListener != null)
			adView.adViewListener.onAdDisplayFailed();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (failed)
			return;
		adView.setDisplayedChild(1);
		if (adView.adViewListener != null)
			adView.adViewListener.onAdDisplaySuccessful();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		TalteroAdViewListener listener = adView.adViewListener;
		if (uri.isHierarchical()
				&& TalteroAdView.isPackageInstalled(view.getContext(), uri.getQueryParameter("id"))) {
			if (listener != null)
				listener.onAppInstall();
			return true;
		}
		if (listener != null)
			listener.onAdClick(url);
		view.getContext().startActivity(
				new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
