/*
 * Stand-in for the AdSense for mobile apps SDK's ad view (the SDK can't be had): showAds shows a
 * plain placeholder ad built from the spec, in its colours.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GoogleAdView extends FrameLayout {
	private final TextView mText;

	public GoogleAdView(Context context) {
		super(context);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		addView(mText);
	}

	public void showAds(AdSenseSpec spec) {
		mText.setText((spec.mAdTestEnabled ? "Test " : "") + "AdSense ad: " + spec.mKeywords + " - "
				+ spec.mCompanyName);
		if (spec.mColorBackground != null)
			setBackgroundColor(Color.parseColor("#" + spec.mColorBackground));
		if (spec.mColorText != null)
			mText.setTextColor(Color.parseColor("#" + spec.mColorText));
	}
}
