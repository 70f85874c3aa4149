/*
 * Relays AdMob ad events to an AdsView. Only a failure to receive the first ad has an effect: it
 * sends message 0 to the view's adHandler. The other three callbacks are empty.
 */
package com.telnotra.ads.view;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

final class AdMobListener implements AdListener {
	private AdsView adsView;

	AdMobListener(AdsView view) {
		this(view, (byte) 0);
	}

	private AdMobListener(AdsView view, byte b) {
		this.adsView = view;
	}

	@Override
	public final void onFailedToReceiveAd(final AdView adView) {
		adsView.adHandler.sendEmptyMessage(0);
	}

	@Override
	public final void onFailedToReceiveRefreshedAd(final AdView adView) {
	}

	@Override
	public final void onReceiveAd(final AdView adView) {


	}

	@Override
	public final void onReceiveRefreshedAd(final AdView adView) {

	}
}
