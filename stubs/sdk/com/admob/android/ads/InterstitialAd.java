/*
 * Stand-in for the AdMob SDK's interstitial ad (the SDK can't be had): a request reports on the
 * main thread whether an ad could be had (publisher id and network), and shows nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.os.Handler;

public class InterstitialAd {
	public enum Event {
		SCREEN_CHANGE
	}

	private final InterstitialAdListener mListener;

	public InterstitialAd(Event event, InterstitialAdListener listener) {
		mListener = listener;
	}

	public void requestAd(final Context context) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (AdManager.sInterstitialPublisherId != null && AdView.online(context))
					mListener.onReceiveInterstitial(InterstitialAd.this);
				else
					mListener.onFailedToReceiveInterstitial(InterstitialAd.this);
			}
		});
	}
}
