/*
 * Runnable that logs the action and then shows the ads view's default ad.
 */
package com.telnotra.ads.view;

import com.telnotra.ads.util.LogHelper;

final class ShowDefaultAdTask implements Runnable {
	
	private AdsView adsView;
	
	ShowDefaultAdTask(AdsView adsView) {
		this.adsView = adsView;
	}
	
	@Override
	public final void run() {
		LogHelper.i("AdsView", "Show Default Ad");
		adsView.showDefaultAd();

	}

}
