/*
 * Creates the Taltero ad view once, centred at full width with wrapped height, and attaches an
 * event listener. Every run then finishes Taltero setup.
 */
package com.telnotra.ads.view;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.taltero.android.TalteroAdView;

final class TalteroSetupTask implements Runnable {

	private AdsView adsView;

	TalteroSetupTask(AdsView adsView) {
		this.adsView = adsView;
	}

	@Override
	public final void run() {
		if (adsView.talteroView == null) {
			adsView.talteroView = new TalteroAdView(adsView.context);

			FrameLayout.LayoutParams adsLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			adsLayoutParams.gravity = Gravity.CENTER;

			// Any children of the new view get the same centred layout params.
			for (int i = 0; i < adsView.talteroView.getChildCount(); i++) {
				adsView.talteroView.getChildAt(i).setLayoutParams(
						adsLayoutParams);
			}

			// The listener is set before the view is added, so it is in place once the view joins
			// the layout.
			adsView.talteroView
					.setAdViewListener(new AdsView.TalteroAdEventsListener(adsView));
			adsView.addView(adsView.talteroView, adsLayoutParams);
		}

		adsView.finishTalteroSetup();
	}

}
