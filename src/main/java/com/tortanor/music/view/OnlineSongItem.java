/*
 * A song row for online listings that hides the inherited selection checkbox and appends a
 * download button at the right of the row's R.id.song_item LinearLayout. Callers set the button's
 * tag, click listener and drawable level through the setters.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obralix.mobomusic.player.R;

public class OnlineSongItem extends SongItem {

	private ImageButton downloadStatusButton;

	public OnlineSongItem(Context context) {
		super(context);
		selectedCheckBox.setVisibility(View.GONE);
		downloadStatusButton = new ImageButton(context);
		// Keeping the button unfocusable lets a list holding this row still get item clicks on the
		// row itself.
		downloadStatusButton.setFocusable(false);
		downloadStatusButton.setClickable(true);
		downloadStatusButton.setImageResource(R.drawable.list_download);
		// Resource id 0 clears the default button background, so only the icon shows.
		downloadStatusButton.setBackgroundResource(0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		((LinearLayout) findViewById(R.id.song_item)).addView(
				downloadStatusButton, params);
	}

	public ImageButton getDownloadImageButton() {
		return this.downloadStatusButton;
	}

	/**
	 * The level only changes the picture if the list_download drawable reacts to levels; nothing
	 * happens when the button has no drawable.
	 */
	public void setDownloadDrawableLevel(int level) {
		Drawable drawable = this.downloadStatusButton.getDrawable();
		if (drawable != null)
			drawable.setLevel(level);
	}

	public void setDownloadButtonTag(Object tag) {
		this.downloadStatusButton.setTag(tag);
	}

	public void setDownloadButtonOnClickListener(
			View.OnClickListener listener) {
		this.downloadStatusButton.setOnClickListener(listener);
	}

}
