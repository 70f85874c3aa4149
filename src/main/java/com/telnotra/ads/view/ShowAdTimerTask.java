/*
 * Timer callback that asks the ads view to show an ad on the timer's thread.
 */
package com.telnotra.ads.view;

import java.util.TimerTask;

final class ShowAdTimerTask extends TimerTask {

	private AdsView adsView;
	
	ShowAdTimerTask(AdsView adsView) {
		this.adsView = adsView;
	}
	
	@Override
	public final void run() {
		adsView.showAd();
	}

}
