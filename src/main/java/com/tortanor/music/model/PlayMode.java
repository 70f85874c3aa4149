/*
 * Defines the three play modes as shared instances, each pairing a mode number with a string
 * resource, a fallback text title and an icon drawable. The playModes array is indexed by mode
 * number, so playModes[mode.getMode()] gives back the instance for that mode.
 */
package com.tortanor.music.model;

import com.obralix.mobomusic.player.R;

public class PlayMode {

	/**
	 * Play list: shuffle all
	 */
	public static final int PLAY_MODE_SHUFFLE = 0;
	
	/**
	 * Play list: repeat all
	 */
	public static final int PLAY_MODE_REPEAT_ALL = 1;
	
	/**
	 * Play list repeat one
	 */
	public static final int PLAY_MODE_REPEAT_ONE = 2;
	
	/**
	 * Static fields initialize in textual order, so this array exists before the static block
	 * fills it. Its length 3 covers mode numbers 0 to 2; another mode would need a larger array.
	 */
	public static PlayMode playModes[] = new PlayMode[3];
	
	public static PlayMode mShuffleMode = new PlayMode(PLAY_MODE_SHUFFLE,R.string.shuffle,"Shuffle",R.drawable.playmode_shuffle_all);
	public static PlayMode mRepeatAllMode = new PlayMode(PLAY_MODE_REPEAT_ALL,R.string.repeat_all,"Repeat all",R.drawable.playmode_repeat_all);
	public static PlayMode mRepeatOneMode = new PlayMode(PLAY_MODE_REPEAT_ONE,R.string.repeat_one,"Repeate one",R.drawable.playmode_repeat_one);
	
	static {
		// Each instance goes in the slot equal to its mode constant, e.g. repeat-one at index 2.
		playModes[PLAY_MODE_SHUFFLE] = mShuffleMode;
		playModes[PLAY_MODE_REPEAT_ALL] = mRepeatAllMode;
		playModes[PLAY_MODE_REPEAT_ONE] = mRepeatOneMode;
	}
	
	/**
	 * Play mode
	 */
	private int mode;
	
	/**
	 * Resource id of the title of the play mode
	 */
	private int titleRes;
	
	/**
	 * Text title
	 */
	private String title;
	
	/**
	 * Resource id icon of the play mode
	 */
	private int iconRes;
	
	public PlayMode(int mode,int titleRes, String title, int icoRes) {
		this.mode = mode;
		this.titleRes = titleRes;
		this.title = title;
		this.iconRes = icoRes;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
}
