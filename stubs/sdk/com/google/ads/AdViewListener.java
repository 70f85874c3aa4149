/* Stand-in for the AdSense for mobile apps SDK (it can't be had): the listener of an ad view. */
package com.google.ads;

public interface AdViewListener {
	void onClickAd();

	void onFinishFetchAd();

	void onStartFetchAd();
}
