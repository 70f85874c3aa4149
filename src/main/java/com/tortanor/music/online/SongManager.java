/*
 * Runs one song search across three providers in parallel AsyncTasks, and loads album covers.
 * `searchSongs` clears the shared result list and starts the Sogou, YouDao and Soso tasks. Each
 * task's `onPostExecute` marks its flag done and calls `notifySearchResult`. That appends the
 * batch to `mSearchResult`, reports it with `onSearchUpdate` and, once all three flags are true,
 * sends the merged list with `onSearchComplete`. Covers come from the stored link or a Douban
 * lookup, then from the ImageManager cache or a download, and newly found links are saved to the
 * database.
 */
package com.tortanor.music.online;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.Song;
import com.tortanor.music.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class SongManager {

	public interface SearchListener {
		void onSearchBegin();

		void onSearchUpdate(IMusicProvider provider, List<Song> results);

		void onSearchComplete(List<Song> results);

		void onSearchCancel();
	}

	/**
	 * Cleared by the first cancellation of a current task, so `setSearchListener` must be called
	 * again before later searches report anything.
	 */
	private SearchListener mSearchListener;

	private LoadCoverLister mLoadCoverLister;

	private SougoSearchTask mSougoSearchTask;

	private YouDaoSearchTask mYouDaoSearchTask;

	private SosoSearchTask mSosoSearchTask;

	/**
	 * Flags start true, as no task runs before the first searchSongs. Each task sets its flag false
	 * in onPreExecute and true when it finishes or is cancelled.
	 */
	private boolean isSougoComplete = true;

	private boolean isYoudaoComplete = true;

	private boolean isSosoComplete = true;

	/**
	 * Appended to in onPostExecute, which AsyncTask runs on the main thread, and cleared by each
	 * searchSongs. The listener gets this same list object.
	 */
	private final List<Song> mSearchResult = new ArrayList<Song>();

	/**
	 * Set by the first current task that is cancelled, so the other two do not report again. Each
	 * task's onPreExecute resets it.
	 */
	private boolean isSearchCancel = false;

	public void setSearchListener(SearchListener searchListener) {
		mSearchListener = searchListener;
	}

	/**
	 * cancel(true) interrupts background work. The onCancelled callbacks arrive later on the main
	 * thread.
	 */
	public void cancelSearch() {
		if (mSosoSearchTask != null) {
			mSosoSearchTask.cancel(true);
		}
		if (mSougoSearchTask != null) {
			mSougoSearchTask.cancel(true);
		}
		if (mYouDaoSearchTask != null) {
			mYouDaoSearchTask.cancel(true);
		}
	}

	/**
	 * For the last provider, onSearchComplete fires before onSearchUpdate. Example: Sogou returns
	 * 2 and YouDao 3; when Soso finishes with 4, the listener gets complete with 9 songs, then an
	 * update with Soso's 4.
	 */
	private void notifySearchResult(IMusicProvider provider, List<Song> result) {
		List<Song> totalResult = mergeSearchResult(result);
		if (mSearchListener != null) {
			if (isSougoComplete && isYoudaoComplete && isSosoComplete) {
				mSearchListener.onSearchComplete(totalResult);
			}
			mSearchListener.onSearchUpdate(provider, result);
		}
	}

	/**
	 * Appends in arrival order, so the merged order depends on which provider finished first.
	 * Songs found by more than one provider are all kept.
	 */
	private List<Song> mergeSearchResult(List<Song> searchResult) {
		if (searchResult != null) {
			int size = searchResult.size();
			for (int i = 0; i < size; i++) {
				mSearchResult.add(searchResult.get(i));
			}
		}
		return mSearchResult;
	}

	/**
	 * A blank keyword only clears the earlier results: no task starts and no callback fires.
	 */
	public void searchSongs(String keyword) {
		mSearchResult.clear();
		if (!TextUtils.isEmpty(keyword.trim())) {
			if (mSearchListener != null) {
				mSearchListener.onSearchBegin();
			}

			// Tasks still running for an earlier keyword are cancelled, and their late callbacks
			// are ignored, so only this keyword's results are merged and reported.
			if (!(isSosoComplete && isSougoComplete && isYoudaoComplete)) {
				cancelSearch();
			}
			mSougoSearchTask = new SougoSearchTask(keyword);
			mSougoSearchTask.execute();

			mYouDaoSearchTask = new YouDaoSearchTask(keyword);
			mYouDaoSearchTask.execute();

            mSosoSearchTask = new SosoSearchTask(keyword);
            mSosoSearchTask.execute();
		}
	}

	public void setLoadCoverListener(LoadCoverLister loadCoverLister) {
		mLoadCoverLister = loadCoverLister;
	}

	/**
	 * Runs loadCoverSync in the background and reports through `mLoadCoverLister`. The task is not
	 * stored, so it cannot be cancelled from this class.
	 */
	public void loadCover(Song song) {
		LoadCoverTask loadCoverTask = new LoadCoverTask(song);
		loadCoverTask.execute();
	}

	/**
	 * Makes network requests. It uses the stored cover link, or else a Douban lookup, returning
	 * null if neither gives one. A cached image is decoded directly; otherwise it is downloaded,
	 * and only on success is the link saved on the song and in the database. Returns null for a
	 * null song or a failed download.
	 */
	public Bitmap loadCoverSync(Song song) {
		Bitmap coverBitmap = null;
		if (song != null) {
			DouBanAlbumImage doubanCover;

			ImageManager imageMgr = ImageManager.getInstance();
			String coverLink = song.getCoverLink();
			boolean isCacheValid;
			if (TextUtils.isEmpty(coverLink)) {
				doubanCover = new DouBanAlbumImage();
				coverLink = doubanCover.getCoverAddrFromDouban(song);
				if (TextUtils.isEmpty(coverLink)) {
					return null;
				}
			}
			isCacheValid = imageMgr.isImageCacheValid(coverLink);
			if (isCacheValid) {
				coverBitmap = imageMgr.loadBitmapFromUrl(coverLink);
			} else {
				boolean isDownLoadSuc = imageMgr.downloadBitmap(coverLink);
				if (isDownLoadSuc) {
					song.setCoverLink(coverLink);
					TableManager mgr = TableManager.getInstance();
					mgr.updateSongCoverLink(song.getId(), coverLink);
					coverBitmap = imageMgr.loadBitmapFromUrl(coverLink);
				}
			}
		}
		return coverBitmap;
	}

	public interface LoadCoverLister {
		void onLoadBegin();

		void onLoadComplete(Bitmap bitmap, boolean isSuccess);

		void onLoadCancel();
	}

	private class LoadCoverTask extends AsyncTask<Void, Void, Bitmap> {
		private final Song mSong;

		public LoadCoverTask(Song s) {
			mSong = s;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadCoverSync(mSong);
		}

		@Override
		protected void onCancelled() {
			if (mLoadCoverLister != null) {
				mLoadCoverLister.onLoadCancel();
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (mLoadCoverLister != null) {
				boolean isSuccess = (result != null);
				mLoadCoverLister.onLoadComplete(result, isSuccess);
			}
		}

		@Override
		protected void onPreExecute() {
			if (mLoadCoverLister != null) {
				mLoadCoverLister.onLoadBegin();
			}
		}

	}

	/**
	 * Creates its provider inside doInBackground and passes it to the listener along with the
	 * results. The three search task classes differ only in provider and flag.
	 */
	private class SougoSearchTask extends AsyncTask<Void, Void, List<Song>> {
		private IMusicProvider mMusicProvider;
		private final String mKeyword;

		public SougoSearchTask(String keyword) {
			mKeyword = keyword;
		}

		@Override
		protected List<Song> doInBackground(Void... params) {
			mMusicProvider = new SogouMusicProvider();
			List<Song> result = mMusicProvider.search(mKeyword);
			return result;
		}

		@Override
		protected void onCancelled() {
			// A task replaced by a newer search returns here, so it neither sets the new search's
			// flag nor drops its listener.
			if (this != mSougoSearchTask) {
				return;
			}
			isSougoComplete = true;
			// only the first cancelled task reports the cancellation
			if (!isSearchCancel) {
				if (mSearchListener != null) {
					mSearchListener.onSearchCancel();
				}
			}
			// Results from the other tasks are still merged into mSearchResult, but they reach no
			// listener.
			mSearchListener = null;
			isSearchCancel = true;
		}

		@Override
		protected void onPostExecute(List<Song> result) {
			// Must be set before notifySearchResult, which checks all three flags to decide
			// whether to send onSearchComplete.
			isSougoComplete = true;
			notifySearchResult(mMusicProvider, result);
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs inside execute() on the calling thread, so this flag is already
			// false before searchSongs starts the next task.
			isSougoComplete = false;
			isSearchCancel = false;
		}
	}

	private class YouDaoSearchTask extends AsyncTask<Void, Void, List<Song>> {
		private IMusicProvider mMusicProvider;
		private final String mKeyword;

		public YouDaoSearchTask(String keyword) {
			mKeyword = keyword;
		}

		@Override
		protected List<Song> doInBackground(Void... params) {
			mMusicProvider = new YouDaoMusicProvider();
			List<Song> result = mMusicProvider.search(mKeyword);
			return result;
		}

		@Override
		protected void onCancelled() {
			if (this != mYouDaoSearchTask) {
				return;
			}
			isYoudaoComplete = true;
			if (!isSearchCancel) {
				if (mSearchListener != null) {
					mSearchListener.onSearchCancel();
				}
			}
			mSearchListener = null;
			isSearchCancel = true;
		}

		@Override
		protected void onPostExecute(List<Song> result) {
			isYoudaoComplete = true;
			notifySearchResult(mMusicProvider, result);
		}

		@Override
		protected void onPreExecute() {
			isYoudaoComplete = false;
			isSearchCancel = false;
		}
	}

	private class SosoSearchTask extends AsyncTask<Void, Void, List<Song>> {
		private IMusicProvider mMusicProvider;
		private final String mKeyword;

		public SosoSearchTask(String keyword) {
			mKeyword = keyword;
		}

		@Override
		protected List<Song> doInBackground(Void... params) {
			mMusicProvider = new SosoMusiciProvider();
			List<Song> result = mMusicProvider.search(mKeyword);
			return result;
		}

		@Override
		protected void onCancelled() {
			if (this != mSosoSearchTask) {
				return;
			}
			isSosoComplete = true;
			if (!isSearchCancel) {
				if (mSearchListener != null) {
					mSearchListener.onSearchCancel();
				}
			}
			mSearchListener = null;
			isSearchCancel = true;
		}

		@Override
		protected void onPostExecute(List<Song> result) {
			isSosoComplete = true;
			notifySearchResult(mMusicProvider, result);
		}

		@Override
		protected void onPreExecute() {
			isSosoComplete = false;
			isSearchCancel = false;
		}
	}
}
