/*
 * Adds an AdMob banner to the ads view on first use, then always finishes AdMob setup whenever a
 * banner view exists, whether it was just created or already there.
 */
package com.telnotra.ads.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

final class AdMobSetupTask implements Runnable {

	private AdsView adsView;

	AdMobSetupTask(AdsView adsView) {
		this.adsView = adsView;
	}

	@Override
	public final void run() {
		// Setup ad mob
		if (adsView.adMobView == null) {
			// A missing publisher ID, or one whose length is not exactly 15, creates no banner,
			// and the finishing step at the end is then skipped.
			if (adsView.adSpec.getAdMobPublisherId() != null
					&& adsView.adSpec.getAdMobPublisherId().length() == 15) {

				// The same ID is registered for both banner and interstitial ads.
				AdManager
						.setPublisherId(adsView.adSpec.getAdMobPublisherId());
				AdManager
						.setInterstitialPublisherId(adsView.adSpec
								.getAdMobPublisherId());

				// The view's context must be an Activity, or this cast throws.
				adsView.adMobView = new AdView(
						(Activity) adsView.context);

				adsView.addView(adsView.adMobView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// The listener is attached after the view joins the layout.
				adsView.adMobView.setAdListener(new AdMobListener(adsView));

			}
		}

		if (adsView.adMobView != null) {
			adsView.finishAdMobSetup();
		}

	}

}
