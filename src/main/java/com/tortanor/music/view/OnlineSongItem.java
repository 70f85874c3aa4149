package com.tortanor.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obralix.mobomusic.player.R;

/**
 * Song row with its selection checkbox hidden and a download button added at the end of the
 * song_item row.
 */
public class OnlineSongItem extends SongItem {

	private ImageButton downlaodStatuButton;

	public OnlineSongItem(Context context) {
		super(context);
		selectedCheckBox.setVisibility(View.GONE);
		downlaodStatuButton = new ImageButton(context);
		// Not focusable, so the row still receives list item clicks while the button handles its
		// own clicks.
		downlaodStatuButton.setFocusable(false);
		downlaodStatuButton.setClickable(true);
		downlaodStatuButton.setImageResource(R.drawable.list_download);
		downlaodStatuButton.setBackgroundResource(0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		((LinearLayout) findViewById(R.id.song_item)).addView(
				downlaodStatuButton, params);
	}

	public ImageButton getDownloadImageButton() {
		return this.downlaodStatuButton;
	}

	/**
	 * Has an effect only if the button image reacts to levels. Without an image this does nothing.
	 */
	public void setDownloadDrawableLevel(int level) {
		Drawable drawable = this.downlaodStatuButton.getDrawable();
		if (drawable != null)
			drawable.setLevel(level);
	}

	public void setDownloadButtonTag(Object tag) {
		this.downlaodStatuButton.setTag(tag);
	}

	public void setDownloadButtonOnClickListener(
			View.OnClickListener listener) {
		this.downlaodStatuButton.setOnClickListener(listener);
	}

}
