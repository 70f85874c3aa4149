/*
 * Shows a saved image ad scaled to fit, and on click opens its target URL in a viewing app.
 */
package com.telnotra.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telnotra.ads.util.FileHelper;

/** The config's own image ad (a file that AdService saved); a click opens its target. */
public class DefaultImageAdView extends ImageView implements View.OnClickListener {
	private final String targetUrl;

	public DefaultImageAdView(Context context, String targetUrl, String imageFileName) {
		super(context);
		this.targetUrl = targetUrl;
		setScaleType(ScaleType.FIT_CENTER);
		// Without a file name the view has no image but stays clickable.
		if (imageFileName != null)
			setImageBitmap(BitmapFactory.decodeFile(FileHelper.getFile(imageFileName).getPath()));
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A null target makes a click do nothing; NEW_TASK lets the start work from a non-Activity
		// context.
		if (targetUrl != null)
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
