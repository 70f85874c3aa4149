/*
 * Keeps play statistics and forwards playback broadcasts to one static listener. When an instance
 * of this class receives the async-open-complete broadcast, it starts a background task. For a
 * local song, that task bumps the song's play date and count and rebuilds the recent-play and
 * most-play playlist memberships. For an online song, it inserts or refreshes a statistic row
 * keyed by song id. The static anonymous mReceiver is what registerStateReceiver registers; it
 * only forwards play-state and favorites changes to mSongStateChangeListener, which register sets
 * and unregister clears.
 */
package com.tortanor.music.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.util.Log;

import java.util.List;

public class PlayStateReceiver extends BroadcastReceiver {

	private static final String TAG = PlayStateReceiver.class.getSimpleName();

	/**
	 * A single listener is shared by every caller, so a later registerStateReceiver or
	 * setPlayStateChangeListener replaces the earlier one.
	 */
	private static OnSongStateChangeListener mSongStateChangeListener;

	/**
	 * Overrides onReceive, so this registered instance only forwards to the listener and never
	 * runs the statistics update below.
	 */
	private static PlayStateReceiver mReceiver = new PlayStateReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 // Read before the action check; both branches dereference it, so senders of these
			 // actions are expected to include a "currentMusic" extra.
			 Song song = intent.getParcelableExtra("currentMusic");
	            if ("tortanor.intent.action.asyncopencomplete".equals(action) ||
	            		"tortanor.intent.action.playstatechanged".equals(action)) {
	            	if (mSongStateChangeListener != null) {
	            		mSongStateChangeListener.onPlayStateChange(song.getPlayState(),song);
	            	}
	            }
	            if ("com.tortanor.Intent.Action.UpdateFavorites".equals(intent.getAction())) {
	      			Log.v("mReceiver", "ACTION_UPDATE_FAVORITES");
	      			if (mSongStateChangeListener != null) {
	            		mSongStateChangeListener.onFavoritesStateChange(song.isFavorites(),song);
	            	}
	      		}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only async-open-complete triggers the statistics work; every other action is ignored
		// here.
		if ("tortanor.intent.action.asyncopencomplete".equals(action)) {
			Log.d(TAG, "PlayStateReceiver::onReceive action = ASYNC_OPEN_COMPLETE");
			final Song song = intent.getParcelableExtra("currentMusic");
			// Database writes run on an AsyncTask worker thread rather than on the thread that
			// delivers the broadcast.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					updateLocalSongsAndOnlineSongs(song);
					return null;
				}
			}.execute();
		}
	}

	/**
	 * A non-empty file path wins, so a song with both a path and a link counts as local; online
	 * songs with an id of 0 or less are skipped.
	 */
	private static void updateLocalSongsAndOnlineSongs(final Song song) {
		if (song != null) {
			if (!TextUtils.isEmpty(song.getFilePath())) { // local songs

				Log.d(TAG, song.getTitle()+" is playing,update local statics data");
				updateSongsBelongTo(song.getFilePath());

			} else if (!TextUtils.isEmpty(song.getLink())) { // online songs
				if(song.getId()>0){
					Log.d(TAG, song.getTitle()+" is playing,update online statics data,id="+song.getId());
					updateSongStatisticData(song);
				}
			}
		}
	}

	private static void updateSongStatisticData(Song song) {
		TableManager tableManager = TableManager.getInstance();
		SongStatisticData statisticData = tableManager.queryStatisticDataBySongId(song.getId());
		// A new row starts with needUpload true and an empty expired link.
		if (statisticData == null) {
			
			statisticData = new SongStatisticData();
			statisticData.setLink(song.getLink());
			statisticData.setExpiredLink("");
			statisticData.setNeedUpload(true);
			statisticData.setSongId(song.getId());
			statisticData.setSongTitle(song.getTitle());
			tableManager.insertStatisticData(statisticData);
		} else {
			String link = statisticData.getLink();
			// Example: stored "a", playing "b" gives link "b", expiredLink "a" and needUpload
			// true; an empty stored link is left as it is and the upload flag is untouched.
			if (!TextUtils.isEmpty(link) && !link.equals(song.getLink())) {
				// the newer link has been updated,before upload the static data the old url will
				// be replaced,the link is expired now
				statisticData.setLink(song.getLink());
				statisticData.setExpiredLink(link);
				statisticData.setNeedUpload(true);
			}
			// Id and title are rewritten on every play, whether or not the link changed.
			statisticData.setSongId(song.getId());
			statisticData.setSongTitle(song.getTitle());
			tableManager.updateStatisticDataBySongId(statisticData);
		}
	}

	private static void updateSongsBelongTo(String path) {
		TableManager tableManager = TableManager.getInstance();
		// The play date and count are written before the two playlist queries run.
		Song song = tableManager.queryLocalSongByPath(path);

		if (song != null) {
			song.setLastPlayDate(System.currentTimeMillis());
			song.increasePlayCount();
			tableManager.updateSongPlayDateAndPlayCount(song);
		}

		// 200 is the recent play list id
		List<Song> recentPlayList = tableManager.queryRecentPlayList();
		// Each playlist is rebuilt by clearing its memberships and reinserting the queried songs
		// in query order; the delete result is only logged, and inserts proceed either way.
		boolean success = tableManager.deleteSongsBelongByPlaylistId(PlayList.ID_RECENT_PLAY);
		Log.d(TAG, "delete SongsBelongByPlaylistId:ID_RECENT_PLAY success = " + success);
		Log.d(TAG, "query recentPlayList size = " + recentPlayList.size());

		for (int i = 0; i < recentPlayList.size(); i++) {
			Song s = recentPlayList.get(i);
			tableManager.insertSongsBelong(s.getId(), PlayList.ID_RECENT_PLAY);
			Log.d(TAG, "insert RecentPlayList song id = " + s.getId() + ",playlistId = ID_RECENT_PLAY");
		}

		// 300 is the most play list id
		List<Song> mostPlayList = tableManager.queryMostPlayList();
		tableManager.deleteSongsBelongByPlaylistId(PlayList.ID_MOST_PLAY);
		for (int i = 0; i < mostPlayList.size(); i++) {
			Song s = mostPlayList.get(i);
			tableManager.insertSongsBelong(s.getId(), PlayList.ID_MOST_PLAY);
		}
	}

	/**
	 * The filter also carries meta, queue, playback-complete and open-failed actions, which
	 * mReceiver receives but does nothing with. The listener is set before registering, so the
	 * first delivered broadcast finds it.
	 */
	public static void registerStateReceiver(Context context, OnSongStateChangeListener playStateChangeListener) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tortanor.intent.action.playstatechanged");
		filter.addAction("tortanor.intent.action.metachanged");
		filter.addAction("tortanor.intent.action.queuechanged");
		filter.addAction("tortanor.intent.action.playbackcomplete");
		filter.addAction("tortanor.intent.action.asyncopencomplete");
		filter.addAction("tortanor.intent.action.asyncopenfailed");
		filter.addAction("com.tortanor.Intent.Action.UpdateFavorites");
		mSongStateChangeListener = playStateChangeListener;
		context.registerReceiver(mReceiver, filter);
	}

	public static void unregisterStateReceiver(Context context) {
		// Android throws IllegalArgumentException if mReceiver is not currently registered with
		// this context.
		context.unregisterReceiver(mReceiver);
		mSongStateChangeListener = null;
	}

	/**
	 * Swaps the listener without touching the receiver's registration.
	 */
	public static void setPlayStateChangeListener(OnSongStateChangeListener playStateChangeListener) {
		mSongStateChangeListener = playStateChangeListener;
	}

	public static interface OnSongStateChangeListener {

		public void onPlayStateChange(int playState,Song song);

		public void onFavoritesStateChange(boolean isFavorites,Song song);
	}

}
