/*
 * Stand-in for the AdMob SDK's ad view (the SDK can't be had): once attached it shows a plain
 * placeholder ad with its keywords and reports it to its listener; without a publisher id or a
 * connected network it reports a failed ad instead.
 */
package com.admob.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener mListener;
	private String mKeywords;

	public AdView(Activity activity) {
		super(activity);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public void setSearchQuery(String query) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				if (AdManager.sPublisherId == null || !online(getContext())) {
					if (mListener != null)
						mListener.onFailedToReceiveAd(AdView.this);
					return;
				}
				setText("AdMob ad: " + mKeywords);
				if (mListener != null)
					mListener.onReceiveAd(AdView.this);
			}
		});
	}

	static boolean online(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
