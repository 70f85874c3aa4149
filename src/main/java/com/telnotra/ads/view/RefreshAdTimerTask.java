/*
 * Timer callback that asks the ads view to handle a refresh tick on the timer's thread.
 */
package com.telnotra.ads.view;

import java.util.TimerTask;

final class RefreshAdTimerTask extends TimerTask {

	private AdsView adsView;
	
	RefreshAdTimerTask(AdsView adsView) {
		this.adsView = adsView;
	}
	
	@Override
	public final void run() {
		adsView.onRefreshTimer();
	}

}
