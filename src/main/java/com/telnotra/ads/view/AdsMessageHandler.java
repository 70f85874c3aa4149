/*
 * Turns numeric message codes into calls on the ads view. Codes with no case here reach only the
 * superclass handler.
 */
package com.telnotra.ads.view;

import android.os.Handler;
import android.os.Message;

import com.telnotra.ads.entity.MainConfigSpec;

final class AdsMessageHandler extends Handler {
	
	private AdsView adsView;
	
	AdsMessageHandler(AdsView adsView) {
		this.adsView = adsView;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// The cases below use the codes 0 to 4 and 8 to 11.
		case 0:	// Default ads
			adsView.showDefaultAd();
			break;
		case 1:
			adsView.showNextAd();
			break;
		case 2:
			adsView.hideAllViews();
			break;
		case 3:
			adsView.showAdSenseAd();
			break;
		case 4:
			adsView.showAdMobAd();
			break;
		case 8:
			// A null payload is ignored. A non-null payload must be a MainConfigSpec, or the cast
			// throws.
			if (msg.obj != null) {
				MainConfigSpec mainConfig = (MainConfigSpec) msg.obj;
				adsView.applyMainConfig(mainConfig);
			}
			break;
		case 9:
			adsView.showTalteroAd();
			break;
		case 10:
			// The payload is cast without a null check, so a null URL is passed on as is.
			String clickedUrl = (String) msg.obj;
			adsView.checkClickedPackage(clickedUrl);
			break;
		case 11:
			adsView.addInMobiArea();
			break;
		}

		super.handleMessage(msg);
	}
	
}
