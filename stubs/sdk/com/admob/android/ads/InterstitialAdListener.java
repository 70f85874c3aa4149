/* Stand-in for the AdMob SDK (it can't be had): the listener of an interstitial ad. */
package com.admob.android.ads;

public interface InterstitialAdListener {
	void onFailedToReceiveInterstitial(InterstitialAd ad);

	void onReceiveInterstitial(InterstitialAd ad);
}
