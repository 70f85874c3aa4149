/*
 * Lays out the default text ad in a dark gray horizontal row. The constructor only keeps the
 * parts; requestFreshAd builds the children: an optional icon, the text taking the rest of the
 * width, and an optional brand.
 */
package com.telnotra.ads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnotra.ads.util.FileHelper;

/** The config's own text ad: its icon (a file that AdService saved), text and brand. */
public class DefaultAdView extends LinearLayout {
	private final String content;
	private final String iconFileName;
	private final String brand;

	public DefaultAdView(Context context, String content, String iconFileName, String brand) {
		super(context);
		this.content = content;
		this.iconFileName = iconFileName;
		this.brand = brand;
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.DKGRAY);
	}

	/** Shows the ad, with the icon as it is saved now. */
	public void requestFreshAd() {
		// Clears the previous children so repeated calls don't stack copies.
		removeAllViews();
		if (iconFileName != null) {
			ImageView icon = new ImageView(getContext());
			// The icon is read from external storage on each call; a missing file makes decodeFile
			// return null and leaves the image empty.
			icon.setImageBitmap(BitmapFactory.decodeFile(FileHelper.getFile(iconFileName).getPath()));
			addView(icon);
		}
		TextView text = new TextView(getContext());
		text.setTextColor(Color.WHITE);
		text.setText(content);
		// Width 0 with weight 1 lets the text fill the space between icon and brand.
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		if (brand != null) {
			TextView brandView = new TextView(getContext());
			brandView.setTextColor(Color.LTGRAY);
			brandView.setText(brand);
			addView(brandView);
		}
	}
}
