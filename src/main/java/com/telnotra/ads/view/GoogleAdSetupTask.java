/*
 * Creates the AdSense view once, centred and filling the ads view, then finishes Google setup.
 * Without an ad spec it shows the default ad instead and does no setup.
 */
package com.telnotra.ads.view;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.google.ads.GoogleAdView;

final class GoogleAdSetupTask implements Runnable {

	private AdsView adsView;
	
	GoogleAdSetupTask(AdsView adsView) {
		this.adsView = adsView;
	}
	
	@Override
	public final void run() {
		if (adsView.adSenseSpec == null) {
			adsView.showDefaultAd();
			return;
		}

		// On later runs the existing view is reused, and only the finishing step runs.
		if (adsView.adSenseView == null) {
			adsView.adSenseView = new GoogleAdView(adsView.context);
			
			FrameLayout.LayoutParams adsLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			adsLayoutParams.gravity = Gravity.CENTER;

			// Any children already inside the new view get the same centred, full-size params.
			for (int i = 0; i < adsView.adSenseView.getChildCount(); i++) {
				adsView.adSenseView.getChildAt(i).setLayoutParams(
						adsLayoutParams);
			}

			adsView.addView(adsView.adSenseView, adsLayoutParams);
		}
		
		adsView.finishGoogleSetup();
	}
	
}
