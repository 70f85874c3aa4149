/*
 * Finds a lyric file for a song. getLyric reports a file already at the save path through the
 * listener; otherwise it starts a background task that fetches lyric text from the Sogou provider,
 * writes it to that path and reports the path. The isComplete and isSearchCancel flags are shared
 * with the task's callbacks. They keep to one search at a time and stop results from being
 * delivered after a cancel.
 */
package com.tortanor.music.playback.lyric;

import android.os.AsyncTask;

import com.tortanor.music.model.Song;
import com.tortanor.music.online.SogouMusicLyricProvider;
import com.tortanor.music.util.FileUtils;
import com.tortanor.music.util.Log;

import java.io.File;

public class LyricManager {

	private static final String TAG = LyricManager.class.getSimpleName();
	private SearchOneLyricListener listener;
	private SougoLyricSearchTask mSearchTask;
	/**
	 * True while no task is running. getNetLyric starts a new task only when this is set, so a
	 * second request made during a search is dropped.
	 */
	private boolean isComplete = true;
	/**
	 * Set by onCancelled so later callbacks deliver nothing, and reset to false when the next task
	 * starts.
	 */
	private boolean isSearchCancel = false;

	public interface SearchOneLyricListener {
		public void onSearchBegin();

		public void onSearchComplete(String filePath);

		public void onSearchCancel();
	}

	public void setSearchListener(SearchOneLyricListener searchListener) {
		listener = searchListener;
	}

	public void getLyric(Song song) {
		if (song != null) {
			String lyricPath = FileUtils.getLrcSavePath(song);
			if (lyricPath != null) {
				File lyricFile = new File(lyricPath);
				// A file already at the save path is reported at once and no network search is
				// made.
				if (lyricFile != null && lyricFile.exists()) {

					if (listener != null) {
						listener.onSearchComplete(lyricFile.getAbsolutePath());
						Log.v(TAG, "found lyric file : " + lyricPath);
					}
				} else {
					Log.v(TAG, "Not found local lyric file : " + lyricPath);
					getNetLyric(song);
				}
			}
		} else {
			Log.v(TAG, "song is null, can't search lyric");
		}
	}

	public void cancelSearch() {
		if (mSearchTask != null) {
			// Interrupts the worker; AsyncTask then calls onCancelled instead of onPostExecute.
			mSearchTask.cancel(true);
		}
	}

	/**
	 * 同步获取网络歌词
	 */
	public String getNetLrcSync(Song song) {
		// Blocks on the provider's network search, so callers must be off the main thread, as
		// doInBackground is. Returns null when the save path or the lyric text is null, and any
		// existing file is replaced.
		SogouMusicLyricProvider lyricProvider = new SogouMusicLyricProvider();
		String lyricContent = lyricProvider.searchOneLyricString(song);
		String path = FileUtils.getLrcSavePath(song);
		File file = null;
		if (path != null && lyricContent != null) {
			file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			FileUtils.writeOutput(lyricContent, file);
			Log.v("save lyric file", "file path:" + file.getAbsolutePath());
		}
		return file == null ? null : file.getAbsolutePath();
	}

	/**
	 * 异步获取网络歌词
	 */
	public void getNetLyric(Song song) {
		if (listener != null) {
			Log.v(TAG, "begin search lryic from network");
			listener.onSearchBegin();
		}
		// onSearchBegin is still called when a search is already running; no task starts then, and
		// the running task's result reaches the listener.
		if (isComplete) {
			mSearchTask = new SougoLyricSearchTask(song);
			mSearchTask.execute();
		}
	}

	private class SougoLyricSearchTask extends AsyncTask<Void, Void, String> {
		private final Song song;

		public SougoLyricSearchTask(Song song) {
			this.song = song;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread inside execute(), so isComplete is cleared before
			// getNetLyric can be entered again.
			isComplete = false;
			isSearchCancel = false;
		}

		@Override
		protected String doInBackground(Void... params) {
			Log.v(TAG, "[doInBackground] search network lryic");
			return getNetLrcSync(song);
		}

		@Override
		protected void onCancelled() {
			Log.v(TAG, "[onCancelled] search network lryic");
			isComplete = true;
			if (!isSearchCancel && listener != null) {
				listener.onSearchCancel();
			}
			// After a cancel, setSearchListener must be called again before later results are
			// delivered; isSearchCancel stays true so onSearchCancel fires only once.
			listener = null;
			isSearchCancel = true;
		}

		@Override
		protected void onPostExecute(String filePath) {
			Log.v(TAG, "[onPostExecute] search result filepath = " + filePath);
			isComplete = true;
			if (listener != null && !isSearchCancel) {
				listener.onSearchComplete(filePath);
			}
		}

	}

}
