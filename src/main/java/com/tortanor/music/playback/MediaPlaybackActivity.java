/*
 * Playback screen that binds to the music service through MusicUtils and mirrors its state: title
 * and artist, cover, lyrics, elapsed and total time, seek bar, play/pause and prev/next buttons,
 * and a favorite-or-download button. A Handler runs a REFRESH loop, where refreshNow redraws the
 * progress and returns the next delay and queueNextRefresh posts it; the loop runs only between
 * onStart and onStop, because onStop sets paused. A BroadcastReceiver registered in onStart and
 * unregistered in onStop reacts to the service's metadata, play-state, queue, async-open and
 * download broadcasts. mPath, the playing path or link, is shared by the favorite, download and
 * add-to logic, which treat values starting with "http" as online songs. Menu searches for lyrics
 * and covers run as AsyncTasks that show a progress dialog and clear their field when they finish.
 */
package com.tortanor.music.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.download.DownloadManager;
import com.tortanor.music.local.MenuBuilder;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayMode;
import com.tortanor.music.model.Song;
import com.tortanor.music.online.SongManager;
import com.tortanor.music.playback.lyric.LyricManager;
import com.tortanor.music.playback.lyric.LyricManager.SearchOneLyricListener;
import com.tortanor.music.playback.lyric.LyricPanel;
import com.tortanor.music.playback.lyric.LyricPanel.OnGetTimeListener;
import com.tortanor.music.playback.lyric.LyricPanel.OnSeekLyricListener;
import com.tortanor.music.util.DisplayManager;
import com.tortanor.music.util.FileUtils;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.LyricsSlidingDrawer;
import com.tortanor.music.view.VolumeView;

public class MediaPlaybackActivity extends Activity implements
		SlidingDrawer.OnDrawerCloseListener,
		SlidingDrawer.OnDrawerOpenListener,
		OnClickListener{
	protected static final String TAG = "MediaPlaybackActivity";
	/**
	 * Item ids for the four options menu entries; onOptionsItemSelected matches on these ids.
	 */
	private static final int MENU_INDEX_SEARCH_LRC = 0;
	private static final int MENU_INDEX_SEARCH_COVER = 1;
	private static final int MENU_INDEX_NEW_LIST = 2;
	private static final int MENU_INDEX_ADD_TO = 3;
	
	/** 定时刷新当前界面的播放进度 */
	protected static final int REFRESH = 1;
	/**
	 * Sent when binding to the service fails; the handler shows a non-cancelable error dialog
	 * whose only button finishes the activity.
	 */
	protected static final int QUIT = 2;
	/** 播放列表中多于一首，可以进行上一首和下一首 */
	protected static final int MODE_QUEUE = 1;
	/** 播放列表中只有一首或者零首，不能进行上一首和下一首 */
	protected static final int MODE_ONE = 2;

	/**
	 * Created in onCreate and used both by showLyric for the automatic lookup and by SearchLRCTask
	 * for the blocking network search.
	 */
	private LyricManager lyricManager;
	/**
	 * Non-null only while a menu-started cover search runs, which stops a second one from
	 * starting; onPostExecute sets it back to null.
	 */
	private SearchCoverTask mSearchCoverTask;
	/**
	 * Non-null only while a menu-started lyric search runs; onPostExecute sets it back to null.
	 */
	private SearchLRCTask mSearchLrcTask;
	/**
	 * Set in onStop and cleared in onStart; while it is true queueNextRefresh posts nothing, which
	 * ends the refresh loop.
	 */
	protected boolean paused;
	/**
	 * Track length in milliseconds, read in updateTrackInfo; refreshNow divides by it and the seek
	 * listener scales by it, and a value of zero or less makes refreshNow show 0:00.
	 */
	protected long mDuration;
	/**
	 * Elapsed-realtime of the last seek sent while dragging; onStartTrackingTouch resets it to 0
	 * so the first move of a drag always seeks.
	 */
	protected long mLastSeekEventTime;
	protected ImageButton mPlayPauseButton;
	protected ImageButton mPrevButton;
	protected ImageButton mNextButton;
	private ImageView mCoverView;
	private ImageView mPlayControlPanel;
	/**
	 * The SeekBar of playing progress
	 */
	protected SeekBar mSeekBar;
	/**
	 * Overlay added over the content frame in initVolumeView; it receives the volume key presses
	 * and the cover taps.
	 */
	private VolumeView volumeView;
	
	/**
	 * MODE_QUEUE or MODE_ONE as set by updatePlayMode; the async-open broadcasts re-enable
	 * prev/next only in MODE_QUEUE.
	 */
	protected int mPlayMode;
	/** 记录当前正在播放的音乐的路径 */
	protected String mPath;
	/**
	 * Reread from MusicUtils.getCurrentMusic before each lyric match, so a late search result is
	 * compared with the song playing now.
	 */
	protected Song mPlayMusic;
	/**
	 * When true, leaving the screen (other than for a configuration change) stops the service and
	 * playback completion finishes the activity.
	 */
	protected boolean mOneShot = false;

	/**
	 * Fade animations for the cover area, used when the lyrics drawer opens or closes.
	 */
	protected Animation myAnimationFadeIn;
	protected Animation myAnimationFadeOut;
	private LyricsSlidingDrawer lyricsSlidingDrawer;
	/** 当前播放的歌词 */
	protected LyricPanel lrcView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageView btnFavoriteOrDownload;	
	
	/**
	 * Position in ms shown and sought while the user drags the seek bar; -1 means refreshNow reads
	 * the live position from the service.
	 */
	protected long mPosOverride = -1;

	@Override
	public void onCreate(Bundle icicle) {
		Log.d(TAG, "onCreate");
		// Called before super.onCreate so the hardware volume keys act on the music stream while
		// this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onCreate(icicle);
		setContentView(R.layout.playback);
		setupViews();

		// 歌词库的初始化
		lyricManager = new LyricManager();

		// Saved state takes precedence over the launching intent, so the oneshot flag survives
		// recreation.
		if (icicle != null) {
			mOneShot = icicle.getBoolean("oneshot");
		} else {
			mOneShot = getIntent().getBooleanExtra("oneshot", false);
		}

		// If the bind cannot start, QUIT shows the error dialog; otherwise onServiceConnected
		// loads the track info and starts the refresh loop.
		if (!MusicUtils.bindToService(this, mServiceConnection)) {
			mHandler.sendEmptyMessage(QUIT);
		}
	}

	/**
	 * Receives the result of the loadCover call made in startLoadCover; a failed load falls back
	 * to the default picture.
	 */
	private final SongManager.LoadCoverLister loadCoverLister = new SongManager.LoadCoverLister() {
		@Override
		public void onLoadCancel() {

		}

		@Override
		public void onLoadBegin() {

		}

		@Override
		public void onLoadComplete(Bitmap coverBitmap,
				boolean isSuccess) {
			if (isSuccess) {
				mCoverView.setImageBitmap(coverBitmap);
			} else {
				mCoverView
						.setImageResource(R.drawable.default_pic_playback);
			}
		}
	};

	/**
	 * Each call makes a new SongManager with the shared listener, so every track change starts its
	 * own cover load.
	 */
	private void startLoadCover(Song currentMusic) {
		SongManager songManager = new SongManager();
		songManager.setLoadCoverListener(loadCoverLister);
		songManager.loadCover(currentMusic);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	private void setPlayModeIcon(PlayMode playMode) {
		mPlayControlPanel.setImageResource(playMode.getIconRes());
	}

	private void setupViews() {
		titleView = (TextView) findViewById(R.id.title);
		mPlayControlPanel = (ImageView) findViewById(R.id.play_controlPanel);
		findViewById(R.id.open_play_list).setOnClickListener(this);
		
		mCoverView = (ImageView) findViewById(R.id.img_cover);
		mCoverView.setImageResource(R.drawable.default_pic_playback);
		PlayMode playMode = MusicUtils.getCurrentPlayMode();
		setPlayModeIcon(playMode);

		lyricsSlidingDrawer = (LyricsSlidingDrawer) findViewById(R.id.lyrics_sliding_drawer);
		lyricsSlidingDrawer.setOnDrawerCloseListener(this);
		lyricsSlidingDrawer.setOnDrawerOpenListener(this);
		
		lrcView = (LyricPanel) findViewById(R.id.lrcView);
		lrcView.setSeekLyricListener(seekListener);
		lrcView.setOnGetTimeListener(onGetTimeListener);
		currentTimeView = ((TextView) findViewById(R.id.current_time));
		totalTimeView = ((TextView) findViewById(R.id.total_time));
		tvSongName = (TextView) findViewById(R.id.tv_song_name);
		tvArtist = (TextView) findViewById(R.id.tv_artist);

		mSeekBar = (SeekBar) findViewById(R.id.PlaybackProgressBar);
		mSeekBar.setThumbOffset(DisplayManager.dipToPixel(2));
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
		// Progress is kept in thousandths of the track: refreshNow maps a position to 0..1000 and
		// the seek listener maps it back, e.g. progress 250 of a 200000 ms track is 50000 ms.
		mSeekBar.setMax(1000);

		mPrevButton = (ImageButton) findViewById(R.id.btn_prev);
		mPrevButton.setOnClickListener(mPrevListener);

		mPlayPauseButton = (ImageButton) findViewById(R.id.btn_play_pause);
		mPlayPauseButton.setOnClickListener(mPauseListener);

		mNextButton = (ImageButton) findViewById(R.id.btn_next);
		mNextButton.setOnClickListener(mNextListener);

		initVolumeView();
		coverLayout = (FrameLayout) findViewById(R.id.coverLayout);
		// Tapping the cover area calls updateVolume on the overlay.
		coverLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				volumeView.updateVolume();
			}
		});
		// The cover stays hidden while the lyrics drawer is open, the same rule onDrawerOpened and
		// onDrawerClosed apply.
		if(lyricsSlidingDrawer.isOpened()) {
			coverLayout.setVisibility(View.INVISIBLE);
		} else {
			coverLayout.setVisibility(View.VISIBLE);
		}
		btnFavoriteOrDownload = (ImageView) findViewById(R.id.btn_favorite_or_downlaod);
		btnFavoriteOrDownload.setOnClickListener(this);
		myAnimationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		myAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	}
	private FrameLayout coverLayout;

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		paused = true;
		// getChangingConfigurations() is 0 when the stop is not caused by a configuration change
		// such as rotation, so a one-shot session stops the service only when the user really
		// leaves.
		if (MusicUtils.sService != null && mOneShot
				&& getChangingConfigurations() == 0) {
			try {
				MusicUtils.sService.stop();
			} catch (Exception ex) {
			}
		}
		// Drops the pending REFRESH; with paused set, none is queued again until onStart.
		mHandler.removeMessages(REFRESH);
		// Pairs with the registerReceiver call in onStart.
		unregisterReceiver(mStatusListener);
		super.onStop();
	}

	/**
	 * Called before prev/next so the old track's cover, names and lyrics are not shown while the
	 * service opens the next track.
	 */
	protected void clearMusicInfo() {
		// 1、清空相关信息
		mCoverView.setImageResource(R.drawable.default_pic_playback);
		tvSongName.setText("");
		tvArtist.setText("");

		// 2、清除当前所显示的歌词
		lrcView.reset();
	}

	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		// onCreate reads oneshot back; configchange records whether this save comes from a
		// configuration change.
		outcicle.putBoolean("configchange", getChangingConfigurations() != 0);
		outcicle.putBoolean("oneshot", mOneShot);
		super.onSaveInstanceState(outcicle);
	}

	/** 重置歌词面板并加载当前歌曲的歌词 */
	private void showLyric() {
		if (lrcView != null) {
			lrcView.reset();
		}

		// The search reports through searchOneLyricListener, which accepts a result only if it
		// matches the current song's save path.
		mPlayMusic = MusicUtils.getCurrentMusic();
		if (mPlayMusic != null) {
			lyricManager.setSearchListener(searchOneLyricListener);
			lyricManager.getLyric(mPlayMusic);
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		paused = false;

		// Each of these actions is handled in mStatusListener; onStop unregisters it.
		IntentFilter f = new IntentFilter();
		f.addAction("tortanor.intent.action.playstatechanged");
		f.addAction("tortanor.intent.action.metachanged");
		f.addAction("tortanor.intent.action.queuechanged");
		f.addAction("tortanor.intent.action.playbackcomplete");
		f.addAction("tortanor.intent.action.asyncopencomplete");
		f.addAction("tortanor.intent.action.asyncopenfailed");
		f.addAction("tortanor.intent.action.DOWNLOAD_COMPLETED");
		f.addAction("tortanor.int.action.DOWNLOAD_CANCEL");
		registerReceiver(mStatusListener, f);

		updateTrackInfo();
		showLyric();

		setPauseButtonImage();
		updatePlayMode();
		// refreshNow returns the delay to the next refresh, which starts the REFRESH loop.
		long next = refreshNow();
		queueNextRefresh(next);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the intent makes later getIntent calls see the new one; oneshot is reset from
		// its extras and defaults to false.
		setIntent(intent);
		mOneShot = intent.getBooleanExtra("oneshot", false);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Unbinds and cancels any lyric or cover search still running, closing the menu searches'
		// dialogs, so no callbacks for this screen follow.
		MusicUtils.unbindFromService(this);
		if (lyricManager != null) {
			lyricManager.cancelSearch(); // 如果有的话
		}
		if (mSearchLrcTask != null) {
			mSearchLrcTask.cancel(false);
			mSearchLrcTask.mLoadingDialog.dismiss();
		}
		if (mSearchCoverTask != null) {
			mSearchCoverTask.cancel(false);
			mSearchCoverTask.mLoadingDialog.dismiss();
		}
		lrcView.reset();
		lrcView = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each entry is added as an empty submenu in group 0 with order 0, carrying an icon; the
		// ids are matched in onOptionsItemSelected.
		menu.addSubMenu(0, MENU_INDEX_SEARCH_LRC, 0, R.string.search_lrc)
		.setIcon(R.drawable.menu_search_lrc);
		menu.addSubMenu(0, MENU_INDEX_SEARCH_COVER, 0, R.string.search_cover)
		.setIcon(R.drawable.menu_search_pic);
		menu.addSubMenu(0, MENU_INDEX_NEW_LIST, 0, R.string.new_list)
		.setIcon(R.drawable.menu_new_list);
		menu.addSubMenu(0, MENU_INDEX_ADD_TO, 0, R.string.add_to)
		.setIcon(R.drawable.menu_add_to);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == MENU_INDEX_SEARCH_LRC) {

			// A search already running is not restarted; the task nulls the field when it
			// finishes.
			if (mSearchLrcTask == null) {
				mSearchLrcTask = new SearchLRCTask();
				mSearchLrcTask.execute();
			}
		} else if (menuItemIndex == MENU_INDEX_SEARCH_COVER) {
			if (mSearchCoverTask == null) {
				mSearchCoverTask = new SearchCoverTask();
				mSearchCoverTask.execute();
			}
		} else if (menuItemIndex == MENU_INDEX_NEW_LIST) {
			MenuBuilder.buildNewListDialog(this, null);
		} else if (menuItemIndex == MENU_INDEX_ADD_TO) {
			// Online songs are looked up by their link and local ones by file path; a song missing
			// from the local table cannot be added, and only a toast is shown.
			TableManager tableManager = TableManager.getInstance();
			Song song = null;
			if (canDownloadPlayingMusic()) {
				song = tableManager.queryLocalSongByLink(mPath);
			} else {
				song = tableManager.queryLocalSongByPath(mPath);
			}
			if (song != null) {
				MenuBuilder.handleAddToMenu(this, song, 0, null);
			} else {
				Toast.makeText(this, R.string.add_to_tips, Toast.LENGTH_SHORT)
						.show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setPauseButtonImage() {
		// Shows the pause image only when the service is bound and playing, otherwise the play
		// image; an exception from the service leaves the button as it was.
		try {
			// even if it is not playing, but the song is not loaded, we still
			// need to set the button to play mode.
			if (MusicUtils.sService != null && MusicUtils.sService.isPlaying())
				mPlayPauseButton
						.setBackgroundResource(R.drawable.btn_pause_pressed_playback);
			else {
				mPlayPauseButton
						.setBackgroundResource(R.drawable.btn_play_pressed);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Removes any queued REFRESH before posting, so at most one refresh is pending; nothing is
	 * posted after onStop sets paused.
	 */
	protected void queueNextRefresh(long delay) {
		if (!paused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	protected long refreshNow() {
		// With no bound service, the next poll comes in 500 ms.
		if (MusicUtils.sService == null)
			return 500;
		try {
			// While the user drags, the dragged position is shown instead of the service's.
			long pos = mPosOverride < 0 ? MusicUtils.sService.position()
					: mPosOverride;
			// Delay to the next whole second so the time text changes on time, e.g. pos 12300
			// gives 1000 - 300 = 700 ms.
			long remaining = 1000 - (pos % 1000);
			if ((pos >= 0) && (mDuration > 0)) {
				currentTimeView.setText(MusicUtils.makeTimeString(this,
						pos / 1000));
				totalTimeView.setText(MusicUtils.makeTimeString(this,
						mDuration / 1000));
				// When not playing, the screen is polled every 500 ms instead.
				if (!MusicUtils.sService.isPlaying()) {
					// the kids get tired of watching this
					remaining = 500;
				}
				// Scales to the 0..1000 seek bar range: pos 30000 of a 120000 ms track gives 250.
				mSeekBar.setProgress((int) (1000 * pos / mDuration));
				// bufferPercent times 10 maps 0..100 onto the same 0..1000 range, so 40 percent
				// shows as 400.
				mSeekBar.setSecondaryProgress(MusicUtils.sService
						.bufferPercent() * 10);
			} else {
				// blank everything out
				currentTimeView.setText("0:00");
				totalTimeView.setText("0:00");
				mSeekBar.setProgress(0);
				mSeekBar.setSecondaryProgress(0);
			}
			return remaining;
		} catch (Exception ex) {
		}
		// An exception from the service also gives a 500 ms retry.
		return 500;
	}

	/**
	 * More than one queued track enables prev/next, zero or one disables them; an exception leaves
	 * the mode unchanged.
	 */
	protected void updatePlayMode() {
		if (MusicUtils.sService != null) {
			try {
				if (MusicUtils.sService.getQueueLength() > 1) {
					setPlayMode(MODE_QUEUE);
				} else {
					setPlayMode(MODE_ONE);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Any other value is stored but leaves both buttons as they are.
	 */
	protected void setPlayMode(int playMode) {
		mPlayMode = playMode;
		switch (mPlayMode) {
		case MODE_QUEUE:
			mNextButton.setEnabled(true);
			mPrevButton.setEnabled(true);
			break;
		case MODE_ONE:
			mNextButton.setEnabled(false);
			mPrevButton.setEnabled(false);
			break;
		default:
			break;
		}
	}

	protected OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			mLastSeekEventTime = 0;
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromtouch) {
			// Skips changes made by refreshNow; only user drags send a seek.
			if (MusicUtils.sService == null || !fromtouch) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			// Sends at most one seek per 250 ms while dragging; changes inside that window neither
			// seek nor update mPosOverride.
			if (now - mLastSeekEventTime > 250) {
				mLastSeekEventTime = now;
				// e.g. progress 500 of a 180000 ms track gives 180000 * 500 / 1000 = 90000 ms.
				mPosOverride = mDuration * progress / 1000;
				try {
					MusicUtils.seek(mPosOverride);
				} catch (Exception ex) {
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// Hands the display back to the service position.
			mPosOverride = -1;
		}
	};

	protected OnClickListener mPauseListener = new OnClickListener() {
		// Toggles through MusicUtils, then syncs the button image and starts or pauses the lyric
		// panel to match the new state.
		public void onClick(View v) {
			MusicUtils.pauseOrResume();
			setPauseButtonImage();
			if (MusicUtils.isPlaying()) {
				lrcView.start();
			} else {
				lrcView.pause();
			}
		}
	};

	protected TextView tvSongName = null;
	protected TextView tvArtist = null;

	protected void updateTrackInfo() {
		if (MusicUtils.sService != null) {
			try {
				// A service with no path has nothing to show, so the screen closes with a toast.
				if (MusicUtils.sService.getPath() == null) {
					Toast.makeText(this, getString(R.string.music_path_null),
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				mPlayMusic = MusicUtils.getCurrentMusic();
				mPath = MusicUtils.getPlayingPath();

				String trackName = mPlayMusic.getTitle();
				tvSongName.setText(trackName);
				String artist = mPlayMusic.getArtist();
				tvArtist.setText(artist);
				setTitle(trackName);

				// Read here so refreshNow and the seek listener use the new track's length.
				mDuration = MusicUtils.sService.duration();

				startLoadCover(mPlayMusic);

				setBtnFavoriteState();
			} catch (Exception ex) {
				finish();
				return;
			}
		}
	}

	/**
	 * 收藏/下载按钮的状态：<br>
	 *            0 代表收藏状态 显示实色<br>
	 *            1 代表没有收藏 显示空心<br>
	 *            2 代表在线音乐的状态：需要下载<br>
	 *            3 代表在线音乐的状态 : 下载中<br>
	 */
	private static final int STATE_IS_FAVORITES = 0;
	private static final int STATE_NOT_FAVORITES = 1;
	private static final int STATE_NEED_DOWNLOAD = 2;
	private static final int STATE_DOWNLOADING = 3;

	/**
	 * Maps a state to the button image and visibility; the downloading state hides the button, and
	 * an unknown value changes nothing.
	 */
	private void setBtnFavoriteState(int layer) {
		int resId;
		int visibility;
		switch (layer) {
		case STATE_IS_FAVORITES:
			resId = R.drawable.btn_add_favorites_playback_selected;
			visibility = View.VISIBLE;
			break;
		case STATE_NOT_FAVORITES:
			resId = R.drawable.btn_add_favorites_playback;
			visibility = View.VISIBLE;
			break;
		case STATE_NEED_DOWNLOAD:
			resId = R.drawable.btn_download_playback;
			visibility = View.VISIBLE;
			break;
		case STATE_DOWNLOADING:
			resId = R.drawable.ico_downloading;
			visibility = View.INVISIBLE;
			break;
		default:
			return;
		}
		btnFavoriteOrDownload.setBackgroundResource(resId);
		btnFavoriteOrDownload.setVisibility(visibility);
	}

	private void setBtnFavoriteState() {
		// Starts from STATE_DOWNLOADING, so a null mPath leaves the button hidden.
		int drawableLayer = STATE_DOWNLOADING;

		if (mPath != null) {
			if (canDownloadPlayingMusic()) {
				int status = DownloadManager.getDownloadStatusByLink(
						getContentResolver(), mPath);
				// Only LINK_UNKNOWN offers the download button. LINK_LOAD_SUCCESS depends on whether the song
				// is in the local table, and every other status is treated as downloading.
				if (status == DownloadManager.LINK_UNKNOWN) {
					drawableLayer = STATE_NEED_DOWNLOAD;
				} else if (status == DownloadManager.LINK_LOAD_SUCCESS) {
					TableManager tableManager = TableManager.getInstance();
					Song song = tableManager.queryLocalSongByLink(mPath);
					if (song != null) {
						if (isCurrentMusicInFavorite()) {
							drawableLayer = STATE_IS_FAVORITES;
						} else {
							drawableLayer = STATE_NOT_FAVORITES;
						}
					} else {
						// 在线音乐没有下载成功
						drawableLayer = STATE_DOWNLOADING;
					}
				} else {
					// 当前不可收藏并且不需要下载
					drawableLayer = STATE_DOWNLOADING;
				}
			} else {
				// Local songs always get a visible button; a song missing from the local table
				// shows as not favorite, because isCurrentMusicInFavorite returns false for it.
				if (isCurrentMusicInFavorite()) {
					drawableLayer = STATE_IS_FAVORITES;
				} else {
					drawableLayer = STATE_NOT_FAVORITES;
				}
			}
		}

		setBtnFavoriteState(drawableLayer);
	}

	/**
	 * Finds the song row by link for online songs or by path for local ones, then checks the
	 * favorites playlist by its id; returns false when mPath is null or no row exists.
	 */
	private boolean isCurrentMusicInFavorite() {
		boolean result = false;
		if (mPath == null) {
			return result; // 默认不是收藏状态
		}
		TableManager tableManager = TableManager.getInstance();
		Song song = null;
		if (canDownloadPlayingMusic()) {
			song = tableManager.queryLocalSongByLink(mPath);
		} else {
			song = tableManager.queryLocalSongByPath(mPath);
		}
		if (song != null) {
			result = tableManager.isInFavorite(song.getId());
		}
		return result;
	}

	/**
	 * 当前播放的是否为在线音乐（可下载）
	 */
	protected boolean canDownloadPlayingMusic() {
		// Any path starting with "http" counts as online, including an "https" link, since it
		// shares the prefix.
		return mPath != null && mPath.startsWith("http");
	}

	protected OnClickListener mPrevListener = new OnClickListener() {
		// Clears the screen and disables both skip buttons, then skips off the UI thread; the
		// async-open complete or failed broadcast re-enables the buttons in queue mode.
		public void onClick(View v) {
			clearMusicInfo();
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(false);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					MusicUtils.prev();
					return null;
				}
			}.execute();
		}
	};

	protected OnClickListener mNextListener = new OnClickListener() {
		// Same flow as mPrevListener, skipping forward instead.
		public void onClick(View v) {
			Log.v(TAG, "press next button");
			clearMusicInfo();
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(false);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					MusicUtils.next();
					return null;
				}
			}.execute();
		}
	};

	@Override
	public void onDrawerOpened() {
		((ImageButton) lyricsSlidingDrawer.getHandle())
				.setBackgroundResource(R.drawable.lyrics_handle_expanddrawable);
		coverLayout.startAnimation(myAnimationFadeOut);
		coverLayout.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onDrawerClosed() {
		((ImageButton) lyricsSlidingDrawer.getHandle())
				.setBackgroundResource(R.drawable.lyrics_handle_shrinkdrawable);
		coverLayout.startAnimation(myAnimationFadeIn);
		coverLayout.setVisibility(View.VISIBLE);
	}

	private void setTitle(String name) {
		titleView.setText(name);
	}

	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		// Runs when the bind started in onCreate completes: loads the track info, syncs the
		// button, and starts the refresh loop.
		public void onServiceConnected(ComponentName classname,IBinder obj) {
			updateTrackInfo();
			setPauseButtonImage();
			long next = refreshNow();
			queueNextRefresh(next);
		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	private final SearchOneLyricListener searchOneLyricListener = new SearchOneLyricListener() {
		@Override
		public void onSearchComplete(String lyricPath) {
			mPlayMusic = MusicUtils.getCurrentMusic();

			// Accepts a lyric only if its path equals the save path of the song playing now, so a
			// result for a song that has since changed is dropped.
			if (!TextUtils.isEmpty(lyricPath)
					&& lyricPath.equals(FileUtils.getLrcSavePath(mPlayMusic))) {
				mPlayMusic.setLrcPath(lyricPath);
				lrcView.setLyric(mPlayMusic);
			}
		}

		@Override
		public void onSearchCancel() {
		}

		@Override
		public void onSearchBegin() {
		}
	};

	protected final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				// Each REFRESH reschedules itself with the delay that refreshNow returns.
				long next = refreshNow();
				queueNextRefresh(next);
				break;
			case QUIT:
				new AlertDialog.Builder(MediaPlaybackActivity.this)
						.setTitle(R.string.service_start_error_title)
						.setMessage(R.string.service_start_error_msg)
						.setPositiveButton(R.string.service_start_error_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).setCancelable(false).show();
				break;
			default:
				break;
			}
		}
	};

	/** 接收消息 */
	private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "onReceive: action = " + action);
			// Loads the new track's info and queues a refresh in 1 ms so the times update right
			// away.
			if (action.equals("tortanor.intent.action.metachanged")) {
				Log.v(TAG, "onReceive: action = META_CHANGED");
				updateTrackInfo();
				setPauseButtonImage();
				queueNextRefresh(1);
			} else if (action.equals("tortanor.intent.action.playbackcomplete")) {
				Log.v(TAG, "onReceive: action = PLAYBACK_COMPLETE");
				// A one-shot session closes when playback completes.
				if (mOneShot) {
					finish();
				} else {
					setPauseButtonImage();
				}
			} else if (action.equals("tortanor.intent.action.playstatechanged")) {
				Log.v(TAG, "onReceive: action = PLAYSTATE_CHANGED");
				setPauseButtonImage();
			} else if (action.equals("tortanor.intent.action.queuechanged")) {
				Log.v(TAG, "onReceive: action = QUEUE_CHANGED");
				updatePlayMode();
			} else if (action.equals("tortanor.intent.action.asyncopencomplete")) {
				Log.v(TAG, "onReceive: action = ASYNC_OPEN_COMPLETE");
				// prev/next disabled the skip buttons; they come back only if the queue allows
				// skipping.
				if (mPlayMode == MODE_QUEUE) {
					mPrevButton.setEnabled(true);
					mNextButton.setEnabled(true);
				}
				// The new track is open, so its lyrics can be looked up now.
				showLyric();
			} else if (action.equals("tortanor.intent.action.asyncopenfailed")) {
				Log.v(TAG, "onReceive: action = ASYNC_OPEN_FAILED");
				if (mPlayMode == MODE_QUEUE) {
					mPrevButton.setEnabled(true);
					mNextButton.setEnabled(true);
				}
				Toast.makeText(getApplicationContext(), R.string.play_failed,
						Toast.LENGTH_SHORT).show();
			} else if ("tortanor.intent.action.DOWNLOAD_COMPLETED"
					.equals(action)) {
				Log.v(TAG, "onReceive: action = ACTION_DOWNLOAD_COMPLETED");
				if (mPath != null) {
					String link = intent
							.getStringExtra("link");
					String filePath = intent
							.getStringExtra("file_path");
					int status = intent.getIntExtra(
							"status",
							491);
					// 这里的 mPath 可能是 link 也可能是 file path
					Log.d(TAG, "link = " + link);
					Log.d(TAG, "filePath = " + filePath);
					Log.d(TAG, "status = " + status);
					Log.d(TAG, "mPath = " + mPath);
					// Either match recomputes the button from the download status and the local
					// table.
					if (mPath.equals(link) || mPath.equals(filePath)) {
						setBtnFavoriteState();
					}
				}
			} else if ("tortanor.int.action.DOWNLOAD_CANCEL".equals(action)) {
				if (mPath != null) {
					Log.v(TAG, "onReceive,action = ACTION_DOWNLOAD_CANCEL");
					String link = intent
							.getStringExtra("link");
					String filePath = intent
							.getStringExtra("file_path");
					Log.d(TAG, "link = " + link);
					Log.d(TAG, "filePath = " + filePath);
					// A cancelled download of the playing link offers the download button again.
					if (mPath.equals(link)) {
						setBtnFavoriteState(STATE_NEED_DOWNLOAD);
					}
				}
			}
		}
	};

	/**
	 * Seeking in the lyric panel moves playback to the chosen time.
	 */
	private OnSeekLyricListener seekListener = new OnSeekLyricListener() {
		@Override
		public void onSeekLyric(long newPosition) {
			MusicUtils.seek(newPosition);
		}
	};

	/**
	 * Gives the lyric panel the live position in ms, or 0 when the service is unbound or the call
	 * fails.
	 */
	private OnGetTimeListener onGetTimeListener = new OnGetTimeListener() {
		@Override
		public long onGetTime() {
			long current = 0;
			if (MusicUtils.sService != null) {
				try {
					current = MusicUtils.sService.position();
				} catch (Exception e) {
				}
			}
			return current;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//收藏
		case R.id.btn_favorite_or_downlaod:
			btnFavoriteOnClick();
			break;
		//打开播放列表
		case R.id.open_play_list:
			finish();
			break;
		//切换播放模式
		case R.id.play_controlPanel:
			// Advances the mode in MusicUtils and shows the icon of the mode it returns.
			PlayMode playMode = MusicUtils.nextMode();
			setPlayModeIcon(playMode);
			break;
		default:
			break;
		}

	}
	private void btnFavoriteOnClick() {
		if (mPath == null){
			return;
		}
		TableManager tableManager = TableManager.getInstance();
		// Online song: an unknown link starts a download, a finished download toggles favorites
		// through its local row, and any other status keeps the button hidden.
		if (canDownloadPlayingMusic()) {
			int status = DownloadManager.getDownloadStatusByLink(getContentResolver(), mPath);
			if (status == DownloadManager.LINK_UNKNOWN) {
				MusicUtils.downloadSong(this, MusicUtils.getCurrentMusic());
				setBtnFavoriteState(STATE_DOWNLOADING);
			} else if (status == DownloadManager.LINK_LOAD_SUCCESS) {
				Song song = tableManager.queryLocalSongByLink(mPath);
				if (song != null) {
					if (isCurrentMusicInFavorite()) {
						// Online favorites are removed with deleteOneLocalSongByPlaylistId, local
						// ones with removeSongFromPlaylist.
						tableManager.deleteOneLocalSongByPlaylistId(song.getId(),
								PlayList.ID_FAVORITES);
						setBtnFavoriteState(STATE_NOT_FAVORITES);
					} else {
						tableManager.addSongToPlaylist(song.getId(),
								PlayList.ID_FAVORITES);
						setBtnFavoriteState(STATE_IS_FAVORITES);
					}
				} else {
					// 在线音乐没有下载成功
					setBtnFavoriteState(STATE_DOWNLOADING);
				}
			} else {
				setBtnFavoriteState(STATE_DOWNLOADING);
			}
		} else {
			Song song = tableManager.queryLocalSongByPath(mPath);
			if (song != null) {
				if (isCurrentMusicInFavorite()) { // 若music本来是在收藏列表里的，点击按钮后应该是取消收藏歌曲。
					// 1、数据库中删除播放列表中的歌曲
					tableManager.removeSongFromPlaylist(song.getId(),
							PlayList.ID_FAVORITES);
					// 2、改变按钮状态
					setBtnFavoriteState(STATE_NOT_FAVORITES);
					// 3、改变内存中 song 的 favorites 状态
					song.setIsFavorites(false);
				} else { // 若 music 本来是没有收藏的。需要收藏，点击应该是收藏歌曲
					// 1、收藏 [数据库中，增加播放列表中的歌曲项]
					tableManager.addSongToPlaylist(song.getId(),
							PlayList.ID_FAVORITES);
					// 2、改变按钮状态
					setBtnFavoriteState(STATE_IS_FAVORITES);
					// 3、改变内存中 song 的 favorites 状态
					song.setIsFavorites(true);
				}
				// Only the local-song branch sends this broadcast, carrying the song with its
				// updated favorite flag.
				sendFavoritesUpdateBroadcast(song);
			} else {
				setBtnFavoriteState(STATE_DOWNLOADING);
			}
		}
	}

	/**
	 * Broadcasts the changed song in the currentMusic extra.
	 */
	private void sendFavoritesUpdateBroadcast(Song song) {
		Intent intent = new Intent(
				"com.tortanor.Intent.Action.UpdateFavorites");
		intent.putExtra("currentMusic", song);
		sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Volume keys go to the overlay and return true, so the default key handling does not run
		// for them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeView.onKeyDown(keyCode, event);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void initVolumeView() {
		volumeView = new VolumeView(this);
		// Full width and its own height, placed 44 dp below the top.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 44 dp converted to pixels for the current screen density.
		lp.topMargin = DisplayManager.dipToPixel(44);
		lp.gravity = Gravity.TOP;
		FrameLayout fl = (FrameLayout) findViewById(android.R.id.content);
		fl.addView(volumeView, lp);
		// Focus is requested for the overlay before dismiss is called on it.
		volumeView.requestFocus();
		volumeView.requestFocusFromTouch();
		volumeView.dismiss();
	}

	/** 下载封面 */
	private class SearchCoverTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Created in onPreExecute on the UI thread; onDestroy also dismisses it while the task is
		 * still referenced.
		 */
		private ProgressDialog mLoadingDialog;
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap albumCover = null;
			Song currentSong = MusicUtils.getCurrentMusic();
			if (currentSong != null) {
				SongManager songManager = new SongManager();
				albumCover = songManager.loadCoverSync(currentSong);
			}
			return albumCover;
		}
		@Override
		protected void onPreExecute() {
			mLoadingDialog = new ProgressDialog(MediaPlaybackActivity.this);
			mLoadingDialog.setMessage(getText(R.string.searching));
			mLoadingDialog.show();
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			if (result != null) {
				mCoverView.setImageBitmap(result);
				Toast.makeText(MediaPlaybackActivity.this,
						R.string.search_cover_success, Toast.LENGTH_LONG).show();
			} else {
				mCoverView.setImageResource(R.drawable.default_pic_playback);
				Toast.makeText(MediaPlaybackActivity.this,
						R.string.search_cover_fail, Toast.LENGTH_LONG).show();
			}

			// Clearing the field lets the menu start another cover search.
			mSearchCoverTask = null;
		}
	}

	/** 下载歌词 */
	private class SearchLRCTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog mLoadingDialog;

		@Override
		protected String doInBackground(Void... params) {
			Song currentSong = MusicUtils.getCurrentMusic();
			// Blocking network search for the current song; the result is treated as a lyric file
			// path.
			String resultLrc = lyricManager.getNetLrcSync(currentSong);
			return resultLrc;
		}
		@Override
		protected void onPreExecute() {
			mLoadingDialog = new ProgressDialog(MediaPlaybackActivity.this);
			mLoadingDialog.setMessage(getText(R.string.searching));
			mLoadingDialog.show();
		}
		@Override
		protected void onPostExecute(String result) {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			if (!TextUtils.isEmpty(result)) {// 获得了"匹配的" 歌词路径
				mPlayMusic = MusicUtils.getCurrentMusic();
				// As in searchOneLyricListener, the path must equal the current song's save path;
				// if it does not, no lyric and no toast are shown.
				if (!TextUtils.isEmpty(result)
						&& result.equals(FileUtils.getLrcSavePath(mPlayMusic))) {
					mPlayMusic.setLrcPath(result);
					lrcView.setLyric(mPlayMusic);
					Toast.makeText(MediaPlaybackActivity.this,
							R.string.search_lrc_success, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(MediaPlaybackActivity.this,
						R.string.search_lrc_fail, Toast.LENGTH_LONG).show();
			}
			// Clearing the field lets the menu start another lyric search.
			mSearchLrcTask = null;
		}
	}
}
