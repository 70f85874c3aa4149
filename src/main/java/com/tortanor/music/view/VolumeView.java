/*
 * Volume popup for the music stream, made of a SeekBar and mute and sound icons. updateVolume
 * shows the view, loads the stream's maximum and current volume into the bar, and refreshes the
 * icons. Each icon refresh restarts a 1.5 s timer on mHandler that hides the view. Volume keys and
 * drags on the bar both end in setVolumeBackground, so every interaction keeps the popup visible
 * for another 1.5 s.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.util.DisplayManager;

public class VolumeView extends LinearLayout {

	private static final int MSG_DISMISS_VIEW = 1;
	private AudioManager audioManager;
	private SeekBar volumeSeekBar;
	private ImageView volumeMute;
	private ImageView volumeSound;
	private int maxVolume = 0;
	/**
	 * Drives the icon choice in setVolumeBackground; it is updated by updateVolume and by drags.
	 */
	private int currentVolume = 0;

	public VolumeView(Context context) {
		super(context);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		View.inflate(context, R.layout.volume_view, this);

		volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		volumeSeekBar.setOnSeekBarChangeListener(seekListener);
		volumeSeekBar.setThumbOffset(DisplayManager.dipToPixel(2));
		volumeMute = (ImageView) findViewById(R.id.volume_mute);
		volumeSound = (ImageView) findViewById(R.id.volume_sound);
	}

	public void updateVolume() {
		show();

		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setMax(maxVolume);
		// The secondary progress is filled to max, so the full track stays drawn behind the
		// current level.
		volumeSeekBar.setSecondaryProgress(maxVolume);
		volumeSeekBar.setProgress(currentVolume);
		setVolumeBackground();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.setVisibility(VISIBLE);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_ALLOW_RINGER_MODES);
			updateVolume();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_ALLOW_RINGER_MODES);
			updateVolume();
		}
		return true;
	}

	/**
	 * Volume 0 selects both "off" drawables, and any other level selects both "on" drawables.
	 */
	private void setVolumeBackground() {
		if (currentVolume == 0) {
			volumeMute.setBackgroundResource(R.drawable.volume_mute_off);
			volumeSound.setBackgroundResource(R.drawable.volume_sound_off);
		} else {
			volumeMute.setBackgroundResource(R.drawable.volume_mute_on);
			volumeSound.setBackgroundResource(R.drawable.volume_sound_on);
		}
		// Removing the pending message first ensures only the latest 1.5 s timer can hide the
		// view.
		mHandler.removeMessages(MSG_DISMISS_VIEW);
		mHandler.sendEmptyMessageDelayed(MSG_DISMISS_VIEW, 1500);
	}

	public void dismiss() {
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_VIEW:
				dismiss();
				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// setMax in updateVolume reports the bar's old progress too: only a drag sets the volume.
			if (fromUser) {
				// Because the bar's max equals the stream maximum, progress maps directly to a
				// volume index, e.g. progress 7 sets volume 7.
				currentVolume = progress;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				setVolumeBackground();
			}
		}
	};
}
