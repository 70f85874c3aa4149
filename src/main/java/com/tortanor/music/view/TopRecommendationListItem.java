/*
 * Recommendation-list row that shows either a song with its artist or a playlist with an icon in
 * the play-state slot. The constructor hides the checkbox and position and aligns the icon with
 * the margin of the title's container. setPlayListIcon and setArtist both branch on isSongItem, so
 * setIsSongItem should run before them.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.view.ViewGroup;

public class TopRecommendationListItem extends SongItem {

	/**
	 * Defaults to a song row until setIsSongItem(false) is called.
	 */
	private boolean isSongItem = true;
	public TopRecommendationListItem(Context context) {
		super(context);
		selectedCheckBox.setVisibility(GONE);
		positionTextView.setVisibility(GONE);
		// Casts the layout params of the title's parent to LinearLayout params, so the left margin
		// is copied as a pixel value.
		LayoutParams parentLp = (LayoutParams) ((ViewGroup) titleTextView.getParent()).getLayoutParams();

		//set playingView left margin same with other title in recommendation list 
		LayoutParams playingLp = (LayoutParams) playingView.getLayoutParams();
		playingLp.leftMargin = parentLp.leftMargin;
		playingView.setLayoutParams(playingLp);
	}

	public void setIsSongItem(boolean isSong) {
		isSongItem = isSong;
		if(isSong) {
			playingView.setVisibility(GONE);
		} else {
			artistTextView.setVisibility(GONE);
		}
	}

	public void setPlayListIcon(int resid) {
		if(!isSongItem) {
			playingView.setBackgroundResource(resid);
			playingView.setVisibility(VISIBLE);
		} else {
			playingView.setVisibility(GONE);
		}
	}

	public void setArtist(String artist) {
		if(isSongItem) {
			super.setArtist(artist);
			artistTextView.setVisibility(VISIBLE);
		} else {
			artistTextView.setVisibility(GONE);
		}
	}
}
