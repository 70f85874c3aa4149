package com.telnotra.ads.view;

import android.os.Message;

import com.telnotra.ads.util.LogHelper;
import com.taltero.android.TalteroAdViewListener;

public class AdsView$TalteroAdEventsListener implements TalteroAdViewListener {
	private AdsView adsView;

	public AdsView$TalteroAdEventsListener(AdsView view) {
		super();
		this.adsView = view;
	}

	@Override
	public void onAdClick(String arg0) {
		Message msg = new Message();
		msg.what = 10;
		msg.obj = arg0;
		// The click is forwarded as message 10 only after 120000 ms, i.e. 2 minutes.
		adsView.adHandler.sendMessageDelayed(msg, 120000);
	}

	@Override
	public void onAdDisplayFailed() {
		LogHelper.i("AdsView", "Taltero onAdDisplayFailed");
		// showDefaultView reads this flag; once it is set, the default views are shown instead of
		// Taltero.
		adsView.talteroDisplayFailed = true;
		// Message 0 is also sent on request failure and app install.
		adsView.adHandler.sendEmptyMessage(0);
	}

	@Override
	public void onAdDisplaySuccessful() {
		LogHelper.i("AdsView", "Taltero onAdDisplaySuccessful");
		adsView.talteroDisplayFailed = false;
		adsView.adHandler.sendEmptyMessage(9);
	}

	@Override
	public void onAdRequest() {

	}

	@Override
	public void onAdRequestFailed() {

		LogHelper.i("AdsView", "Taltero onAdRequestFailed");
		adsView.adHandler.sendEmptyMessage(0);
	}

	@Override
	public void onAdRequestSuccessful() {

	}

	@Override
	public void onAppInstall() {
		adsView.adHandler.sendEmptyMessage(0);
	}

}
