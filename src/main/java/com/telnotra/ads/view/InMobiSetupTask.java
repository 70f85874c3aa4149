/*
 * Prepares InMobi ads within the ads view. On first use it adds a white container, full width with
 * wrapped height and centred, and creates the ad renderer bound to the ads view. If a renderer
 * already exists, it asks for a refresh instead. Every run ends by finishing InMobi setup.
 */
package com.telnotra.ads.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telnotra.ads.util.LogHelper;
import com.inmobi.androidsdk.InMobiRuntime;

final class InMobiSetupTask implements Runnable {

	private AdsView adsView;

	InMobiSetupTask(AdsView adsView) {
		this.adsView = adsView;
	}

	@Override
	public final void run() {
		// The container is created only once, and later runs reuse it.
		if (adsView.inMobiContainer == null) {
			LogHelper.i("AdsView", "Inmobi view is null.....");

			adsView.inMobiContainer = new RelativeLayout(adsView.context);
			adsView.inMobiContainer.setBackgroundColor(Color.WHITE);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// These RelativeLayout params are replaced when the container is added below with
			// FrameLayout params.
			adsView.inMobiContainer.setLayoutParams(layoutParams);

			FrameLayout.LayoutParams adsLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			adsLayoutParams.gravity = Gravity.CENTER;

			adsView.addView(adsView.inMobiContainer, adsLayoutParams);
		}

		if (adsView.inMobiRenderer == null) {
			LogHelper.i("AdsView", "adrenderer is null...");

			// The context must be an Activity, or this cast throws.
			adsView.inMobiRenderer = InMobiRuntime.initializeAdRenderer(
					adsView, (Activity) adsView.context);

		} else {
			// Reaching this branch means the renderer already exists, so the ad is refreshed
			// rather than rebuilt.
			LogHelper.i("InMobiSampleApp", "App resumed");
			adsView.requestRefresh();
		}
		adsView.finishInMobiSetup();
	}
}
