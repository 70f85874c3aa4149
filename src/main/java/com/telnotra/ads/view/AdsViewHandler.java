/*
 * Handles a single message code, 0, by showing the InMobi ad; every other code is ignored.
 */
package com.telnotra.ads.view;

import android.os.Handler;
import android.os.Message;

final class AdsViewHandler extends Handler {
	
	private AdsView adsView;
	
	AdsViewHandler(AdsView adsView) {
		this.adsView = adsView;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {

		case 0:
			adsView.showInMobiAd();
			break;
		}
	}
	
}
