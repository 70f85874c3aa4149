/*
 * A song list row inflated from song_item into this LinearLayout. init caches the five child
 * views, and the setters update them afterwards. setEditEnable switches the leading slot between
 * the play-state icon and the selection checkbox.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.Song;

public class SongItem extends LinearLayout{

	protected ImageView playingView;
	protected TextView positionTextView;
	protected TextView titleTextView;
	protected TextView artistTextView;
	protected CheckBox selectedCheckBox;
	
	public SongItem(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Called from the constructor, so these fields are already set when a subclass constructor
	 * continues after super(context).
	 */
	protected void init() {
		View.inflate(getContext(), R.layout.song_item, this);
		playingView = (ImageView)findViewById(R.id.playing);
		positionTextView = (TextView) findViewById(R.id.position);
		titleTextView = (TextView) findViewById(R.id.song_title);
		artistTextView = (TextView) findViewById(R.id.song_artist);
		selectedCheckBox = (CheckBox) findViewById(R.id.chk_selected);
	}
	
	/**
	 * Any state other than the two constants clears the icon by passing resource 0.
	 */
	public void setPlayState(int state) {
		switch (state) {
		case Song.PLAYING_ON_GOING:
			playingView.setBackgroundResource(R.drawable.btn_play_songs);
			break;
		case Song.PLAYING_PAUSED:
			playingView.setBackgroundResource(R.drawable.btn_pause_songs);
			break;
		default:
			playingView.setBackgroundResource(0);
		}
	}
	
	public void setTitle(String title) {
		titleTextView.setText(title);
	}
	
	public void setArtist(String artist) {
		artistTextView.setText(artist);
	}
	
	/**
	 * Renders the number followed by a dot, e.g. 3 becomes "3.".
	 */
	public void setPosition(int position) {
		positionTextView.setText(new StringBuilder(String.valueOf(position)).append(".").toString());
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden view gives its space to the visible one.
	 */
	public void setEditEnable(boolean isEnable) {
		if(isEnable) {
			playingView.setVisibility(View.GONE);
			selectedCheckBox.setVisibility(View.VISIBLE);
		} else {
			selectedCheckBox.setVisibility(View.GONE);
			playingView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setChecked(boolean isChecked) {
		selectedCheckBox.setChecked(isChecked);
	}
}
