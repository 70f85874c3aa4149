/*
 * Runs OnlineServiceManager requests on AsyncTasks and reports them through TaskListener
 * callbacks, while each ...Sync method makes the same blocking call directly on the caller's
 * thread. Every async method follows one path: onPreExecute calls the matching listener's
 * onTaskBegin, doInBackground calls the Sync variant, and onPostExecute reports a success flag and
 * the result. Listeners live in single fields of a process-wide singleton, so setting one replaces
 * it for every caller. The recommendation, category and top-recommendation loads also use
 * TableManager as a cache: cached rows are delivered first, non-empty server data replaces them,
 * and the cache is returned when the server gives nothing.
 */
package com.tortanor.music.service.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.Keyword;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.PlayListType;
import com.tortanor.music.model.Result;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlineServiceProvider {

	private final static String TAG = OnlineServiceProvider.class
			.getSimpleName();

	/**
	 * Number of keywords requested by getKeywords(location) and the no-argument getKeywordsSync.
	 */
	private static final int DEFAULT_KEYWORD_COUNT = 10;
	/**
	 * Number of playlists requested per category by getPlayListByCategorySync.
	 */
	public static final int DEFAULT_PLAYLIST_COUNT = 3;
	/**
	 * Number of songs requested for the top recommendation list.
	 */
	private static final int RECOMMENDATION_SONGS_COUNT = 10;

	/**
	 * Count used by the no-argument getRecommendationPlayList.
	 */
	private static int DEFAULT_RECOMMENDATION_COUNT = 5;
	private static OnlineServiceProvider sInstance;
	/**
	 * Context from the first getInstance call; used for the network check in searchKeyword and for
	 * the Toasts shown from cache loads.
	 */
	private final Context mContext;
	/**
	 * One listener per kind of task; a null listener makes the task run with its callbacks
	 * skipped.
	 */
	private TaskListener<List<Song>> mLoadSongTaskListener;
	private TaskListener<List<Song>> mSearchKeywordListener;
	private TaskListener<List<PlayList>> mRecommendationTaskListener;
	private TaskListener<List<PlayList>> mLoadPlaylistTaskListener;
	private TaskListener<List<Keyword>> mLoadKeywordTaskListener;
	private TaskListener<Result> mUploadKeywordTaskListener;
	private TaskListener<TopRecommendationList> mRecommendationListListener;
	private TaskListener<Result> mUploadStatisticTaskListener;

	/**
	 * Double-checked locking creates the instance once, so the Context passed by any later call is
	 * ignored.
	 */
	public static OnlineServiceProvider getInstance(Context aContext) {
		if (sInstance == null) {
			synchronized (OnlineServiceProvider.class) {
				if (sInstance == null) {
					sInstance = new OnlineServiceProvider(aContext);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Each setter replaces the single listener for its kind of task, and passing null stops its
	 * callbacks.
	 */
	public void setLoadSongTaskListener(TaskListener<List<Song>> aListener) {
		mLoadSongTaskListener = aListener;
	}

	public void setSearchKeywordListener(
			TaskListener<List<Song>> searchKeywordListener) {
		this.mSearchKeywordListener = searchKeywordListener;
	}

	public void setLoadPlaylistTaskListener(
			TaskListener<List<PlayList>> aListener) {
		mLoadPlaylistTaskListener = aListener;
	}

	/**
	 * This listener can get onTaskComplete twice per load, once with cached playlists and once
	 * with the final result.
	 */
	public void setLoadRecommendationTaskListener(
			TaskListener<List<PlayList>> recommendationTaskListener) {
		mRecommendationTaskListener = recommendationTaskListener;
	}

	public void setLoadKeywordTaskListener(
			TaskListener<List<Keyword>> aListener) {
		mLoadKeywordTaskListener = aListener;
	}

	public void setUploadKeywordListener(TaskListener<Result> aListener) {
		mUploadKeywordTaskListener = aListener;
	}

	public void setRecommendationListListener(
			TaskListener<TopRecommendationList> recommendationListener) {
		this.mRecommendationListListener = recommendationListener;
	}

	public void setUploadStatisticDataTaskListener(
			TaskListener<Result> uploadStatisticTaskListener) {
		mUploadStatisticTaskListener = uploadStatisticTaskListener;
	}

	/**
	 * Loads DEFAULT_KEYWORD_COUNT keywords for the given location in the background.
	 */
	public void getKeywords(final String location) {

		AsyncTask<Void, Void, List<Keyword>> getKeywordsTask = new AsyncTask<Void, Void, List<Keyword>>() {

			@Override
			protected void onPreExecute() {
				if (mLoadKeywordTaskListener != null) {
					mLoadKeywordTaskListener.onTaskBegin();
				}
			}

			protected List<Keyword> doInBackground(Void... aParams) {
				return getKeywordsSync(location, DEFAULT_KEYWORD_COUNT);
			}

			@Override
			protected void onPostExecute(List<Keyword> aResult) {

				if (mLoadKeywordTaskListener != null) {
					// A null or empty list is reported as failure, and the list is passed on as it
					// is.
					if (aResult != null && aResult.size() > 0) {
						mLoadKeywordTaskListener.onTaskComplete(true, aResult);
					} else {
						mLoadKeywordTaskListener.onTaskComplete(false, aResult);
					}
				}
			}

		};
		getKeywordsTask.execute();
	}

	/**
	 * Blocking call; the result is whatever OnlineServiceManager returns, which callers treat as
	 * possibly null.
	 */
	public List<Keyword> getKeywordsSync(String location, int count) {
		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		List<Keyword> keywords = onlineServiceManager.getKeywords(location,
				count);
		return keywords;
	}

	/**
	 * Same as getKeywords(location), but the location is the default locale's language.
	 */
	public void getKeywords() {

		AsyncTask<Void, Void, List<Keyword>> getKeywordsTask = new AsyncTask<Void, Void, List<Keyword>>() {

			@Override
			protected void onPreExecute() {
				if (mLoadKeywordTaskListener != null) {
					mLoadKeywordTaskListener.onTaskBegin();
				}
			}

			protected List<Keyword> doInBackground(Void... aParams) {
				return getKeywordsSync();
			}

			@Override
			protected void onPostExecute(List<Keyword> aResult) {

				if (mLoadKeywordTaskListener != null) {
					if (aResult != null && aResult.size() > 0) {
						mLoadKeywordTaskListener.onTaskComplete(true, aResult);
					} else {
						mLoadKeywordTaskListener.onTaskComplete(false, aResult);
					}
				}
			}

		};
		getKeywordsTask.execute();
	}

	public List<Keyword> getKeywordsSync() {
		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		// Language code of the default locale, for example "en".
		String location = Locale.getDefault().getLanguage();

		List<Keyword> keywords = onlineServiceManager.getKeywords(location,
				DEFAULT_KEYWORD_COUNT);
		return keywords;
	}

	/**
	 * Cache-then-network load of the "Recommendation" playlists for a location.
	 */
	public void getRecommendationPlayList(final String location,
			final int count) {
		AsyncTask<Void, Void, List<PlayList>> getRecommendationTask = new AsyncTask<Void, Void, List<PlayList>>() {

			@Override
			protected void onPreExecute() {
				if (mRecommendationTaskListener != null) {
					mRecommendationTaskListener.onTaskBegin();
				}
				// Cached playlists are reported as success before the request starts, so the UI
				// has data to show while the server is asked.
				TableManager tableManager = TableManager.getInstance();
				List<PlayList> cachePlaysLists = tableManager
						.queryPlaylistByType("Recommendation");
				if (cachePlaysLists != null && cachePlaysLists.size() > 0) {
					if (mRecommendationTaskListener != null) {
						mRecommendationTaskListener.onTaskComplete(true,
								cachePlaysLists);
					}
				}
				Log.d(TAG,
						"begin load data for Recommendation");

			}

			protected List<PlayList> doInBackground(Void... aParams) {
				List<PlayList> playLists = null;
				TableManager tableManager = TableManager.getInstance();
				Log.d(TAG,
						"bedoInBackgroundgin load data for Recommendation");
				playLists = getRecommendationPlayListSync(location, count);
				Log.d(TAG,
						"bedoInBackgroundgin load data for Recommendation");
				// These branches only log; the cache decision follows below.
				if(playLists ==null){
					Log.d(TAG,
							"load data faild by service or network ");
				} else if(playLists.size()==0){
					Log.d(TAG,
							"load data count is zero ,load data faild by service or network ");
				} else{
					Log.d(TAG,
							"load data success");
				}
				// Only a non-empty server result replaces the cache, by deleting every
				// "Recommendation" row and then inserting each new playlist, so a null or empty
				// response leaves the old rows in place.
				if (playLists != null && playLists.size() > 0) {
					tableManager.deletePlayListByType("Recommendation");
					for (PlayList playList : playLists) {
						tableManager.insertPlaylist(playList);
					}
					return playLists;
				} else {
					// On failure the cached rows are returned, so onPostExecute reports success
					// whenever a cache exists.
					playLists = tableManager
							.queryPlaylistByType("Recommendation");
					return playLists;
				}

			}

			@Override
			protected void onPostExecute(List<PlayList> result) {

				if (mRecommendationTaskListener != null) {
					if (result != null && result.size() > 0) {
						mRecommendationTaskListener
								.onTaskComplete(true, result);
					} else {
						mRecommendationTaskListener.onTaskComplete(false,
								result);
					}
				}
			}

		};
		getRecommendationTask.execute();
	}

	/**
	 * Blocking request for count recommendation playlists in the given location.
	 */
	public List<PlayList> getRecommendationPlayListSync(String location,
			int count) {
		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		List<PlayList> playLists = onlineServiceManager
				.getRecommendationPlayList(location, count);
		return playLists;

	}

	/**
	 * Uses the default locale's language and DEFAULT_RECOMMENDATION_COUNT (5).
	 */
	public void getRecommendationPlayList() {
		getRecommendationPlayList(Locale.getDefault().getLanguage(),
				DEFAULT_RECOMMENDATION_COUNT);
	}

	/**
	 * Fetches one page of a playlist's songs; startIndex and size go to the server unchanged.
	 */
	public void getSongsByPlaylistId(final long playlistId,
			final int startIndex, final int size) {
		AsyncTask<Void, Void, List<Song>> task = new AsyncTask<Void, Void, List<Song>>() {

			@Override
			protected void onPreExecute() {
				if (mLoadSongTaskListener != null) {
					mLoadSongTaskListener.onTaskBegin();
				}
			}

			@Override
			protected List<Song> doInBackground(Void... params) {
				List<Song> songs = null;
				songs = getSongsByPlaylistIdSync(playlistId, startIndex, size);
				return songs;
			}

			@Override
			protected void onPostExecute(List<Song> result) {
				if (mLoadSongTaskListener != null) {
					// An empty page is reported as failure, the same as a null one.
					if (result != null && result.size() > 0) {
						mLoadSongTaskListener.onTaskComplete(true, result);
					} else {
						mLoadSongTaskListener.onTaskComplete(false, result);
					}
				}
			}
		};

		task.execute();
	}

	public List<Song> getSongsByPlaylistIdSync(long playlistId, int startIndex,
			int size) {
		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		List<Song> songs = onlineServiceManager.getSongsByPlaylistId(
				playlistId, startIndex, size);
		return songs;
	}

	/**
	 * Uploads a searched keyword with its result songs, tagged with the default locale's language.
	 */
	public void recordKeyword(final String keyword, final List<Song> resultList) {

		AsyncTask<Void, Void, Result> recordKeywordTask = new AsyncTask<Void, Void, Result>() {
			@Override
			protected void onPreExecute() {
				if (mUploadKeywordTaskListener != null) {
					mUploadKeywordTaskListener.onTaskBegin();
				}
			}

			protected Result doInBackground(Void... params) {
				return recordKeywordSync(keyword, resultList);
			}

			@Override
			protected void onPostExecute(Result result) {
				if (mUploadKeywordTaskListener != null) {
					// The success flag comes from Result.isSuccess; a null Result is reported as
					// failure.
					if (result != null) {
						mUploadKeywordTaskListener.onTaskComplete(
								result.isSuccess(), result);
						Log.d(TAG, "Record keyword result:" + result.isSuccess());
					} else {
						mUploadKeywordTaskListener
								.onTaskComplete(false, result);
					}
				}
			}

		};

		recordKeywordTask.execute();
	}

	/**
	 * Blocking upload with an explicit location.
	 */
	public Result recordKeywordSync(String keyword, String location,
			List<Song> resultList) {
		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		Result result = onlineServiceManager.recordKeyword(keyword, location,
				resultList);
		return result;

	}

	public Result recordKeywordSync(String keyword, List<Song> resultList) {

		String location = Locale.getDefault().getLanguage();
		return recordKeywordSync(keyword, location, resultList);
	}

	/**
	 * Only getInstance calls this constructor.
	 */
	private OnlineServiceProvider(Context aContext) {
		mContext = aContext;
	}

	/**
	 * Searches songs by keyword, skipping the request when NetworkUtil reports no network.
	 */
	public void searchKeyword(final String keyword) {

		AsyncTask<Void, Void, List<Song>> searchKeyword = new AsyncTask<Void, Void, List<Song>>() {
			@Override
			protected void onPreExecute() {
				if (mSearchKeywordListener != null) {
					mSearchKeywordListener.onTaskBegin();
				}
			}

			protected List<Song> doInBackground(Void... params) {
				// The list starts empty and is never null, so onPostExecute reports success even
				// when offline, with an empty list.
				List<Song> result = new ArrayList<Song>();
				if (NetworkUtil.isNetworkAvailable(mContext)) {
					result.addAll(searchKeywordSync(keyword));
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<Song> result) {
				if (mSearchKeywordListener != null) {
					if (result != null) {
						mSearchKeywordListener.onTaskComplete(true, result);
					} else {
						mSearchKeywordListener.onTaskComplete(false, result);
					}
				}
			}

		};

		searchKeyword.execute();
	}

	/**
	 * Blocking search, returning the server's song list.
	 */
	public List<Song> searchKeywordSync(String keyword) {
		OnlineServiceManager serviceManager = OnlineServiceManager
				.getInstance();
		List<Song> songs = serviceManager.searchKeyword(keyword);
		return songs;
	}

	/**
	 * A null category returns an empty list without a request; otherwise DEFAULT_PLAYLIST_COUNT
	 * playlists are asked for in the default language.
	 */
	public List<PlayList> getPlayListByCategorySync(
			PlayListCategory playListCategory) {

		List<PlayList> result = new ArrayList<PlayList>();
		if (playListCategory != null) {
			OnlineServiceManager onlineServiceManager = OnlineServiceManager
					.getInstance();
			result = onlineServiceManager.getPlaylistByCategory(
					playListCategory, DEFAULT_PLAYLIST_COUNT, Locale
							.getDefault().getLanguage());
		}
		return result;
	}

	/**
	 * Cache-then-network load of one category's playlists, reported to mLoadPlaylistTaskListener.
	 */
	public void getPlayListByCategory(final PlayListCategory playListCategory) {

		AsyncTask<Void, Void, List<PlayList>> task = new AsyncTask<Void, Void, List<PlayList>>() {

			@Override
			protected void onPreExecute() {
				if (mLoadPlaylistTaskListener != null) {
					mLoadPlaylistTaskListener.onTaskBegin();
				}
				TableManager tableManager = TableManager.getInstance();
				List<PlayList> list = tableManager
						.queryPlaylistByCategory(playListCategory);
				if (list != null && list.size() > 0) {
					if (mLoadPlaylistTaskListener != null) {
						mLoadPlaylistTaskListener.onTaskComplete(true, list);
					}
					// The Toast is shown here, on the main thread, and only when cached playlists
					// exist.
					Toast.makeText(mContext, R.string.update_data_from_server,
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected List<PlayList> doInBackground(Void... params) {
				List<PlayList> result = null;
				result = getPlayListByCategorySync(playListCategory);
				TableManager tableManager = TableManager.getInstance();
				// A null or empty server result falls back to the cached category rows; a
				// non-empty one replaces them, delete first and then one insert per playlist.
				if (result == null || result.size() == 0) {
					result = tableManager.queryPlaylistByCategory(playListCategory);
				} else {
					tableManager.deletePlayListByCategory(playListCategory);
					for (int i = 0; i < result.size(); i++) {
						tableManager.insertPlaylist(result.get(i));
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<PlayList> result) {
				if (mLoadPlaylistTaskListener != null) {
					if (result != null && result.size() > 0) {
						mLoadPlaylistTaskListener.onTaskComplete(true, result);
					} else {
						mLoadPlaylistTaskListener.onTaskComplete(false, result);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * A null type returns an empty list without a request.
	 */
	public List<PlayList> getPlaylistByTypeSync(String playListType,
			int startIndex, int size) {
		List<PlayList> playLists = new ArrayList<PlayList>();

		if (playListType != null) {
			OnlineServiceManager serviceManager = OnlineServiceManager
					.getInstance();
			playLists = serviceManager.getPlaylistByType(playListType,
					startIndex, size, Locale.getDefault().getLanguage());
		}

		return playLists;
	}

	/**
	 * Paged load by type with no cache; it shares mLoadPlaylistTaskListener with
	 * getPlayListByCategory, so that listener receives results from both.
	 */
	public void getPlaylistByType(final String playListType,
			final int startIndex, final int size) {

		AsyncTask<Void, Void, List<PlayList>> task = new AsyncTask<Void, Void, List<PlayList>>() {

			@Override
			protected void onPreExecute() {
				if (mLoadPlaylistTaskListener != null) {
					mLoadPlaylistTaskListener.onTaskBegin();
				}
			}

			@Override
			protected List<PlayList> doInBackground(Void... params) {
				List<PlayList> result = null;
				result = getPlaylistByTypeSync(playListType, startIndex, size);
				return result;
			}

			@Override
			protected void onPostExecute(List<PlayList> result) {
				if (mLoadPlaylistTaskListener != null) {
					// Any non-null list counts as success here, including an empty one, unlike the
					// category load.
					if (result != null) {
						mLoadPlaylistTaskListener.onTaskComplete(true, result);
					} else {
						mLoadPlaylistTaskListener.onTaskComplete(false, result);
					}
				}
			}
		};

		task.execute();
	}

	/**
	 * Blocking request for a category's top recommendations with songsSize songs.
	 */
	protected TopRecommendationList getTopRecommendationListSync(
			PlayListCategory playListCategory, String location, int songsSize) {

		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		TopRecommendationList topRecommendationList = onlineServiceManager
				.getTopRecommendationList(playListCategory, location,
						songsSize);
		return topRecommendationList;
	}

	/**
	 * Non-null while a top-recommendation load runs; getTopRecommendationList ignores calls until
	 * onPostExecute or onCancelled clears it, even calls with a different category.
	 */
	private GetTopRecommendationListTask mGetTopRecommendationListTask;

	public void getTopRecommendationList(PlayListCategory playListCategory) {
		if (mGetTopRecommendationListTask == null) {
			mGetTopRecommendationListTask = new GetTopRecommendationListTask(
					playListCategory);
			mGetTopRecommendationListTask.execute();
		}
	}

	/**
	 * Cache-then-network load of the top recommendation songs and the System playlist types,
	 * reported to mRecommendationListListener.
	 */
	private class GetTopRecommendationListTask extends
			AsyncTask<Void, Void, TopRecommendationList> {

		private final PlayListCategory mPlayListCategory;

		public GetTopRecommendationListTask(PlayListCategory playListCategory) {
			mPlayListCategory = playListCategory;
		}

		@Override
		protected void onPreExecute() {
			if (mRecommendationListListener != null) {
				mRecommendationListListener.onTaskBegin();
			}
			// Cached songs come from PlayList.ID_TOP_RECOMMENDATION and cached types from the
			// System category; they are delivered if either list is non-empty.
			TableManager tableManager = TableManager.getInstance();
			List<Song> songlist = tableManager
					.queryOnlineSongsByPlayListId(PlayList.ID_TOP_RECOMMENDATION);
			List<PlayListType> playListTypeList = tableManager
					.queryPlayListTypeByCategory(PlayListCategory.System);
			if ((songlist != null && songlist.size() > 0)
					|| (playListTypeList != null && playListTypeList.size() > 0)) {
				if (mRecommendationListListener != null) {
					TopRecommendationList topRecommendationList = new TopRecommendationList();
					topRecommendationList.setPlayListType(playListTypeList);
					topRecommendationList.setSongList(songlist);
					mRecommendationListListener.onTaskComplete(true,
							topRecommendationList);
				}
				Toast.makeText(mContext, R.string.update_data_from_server,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected TopRecommendationList doInBackground(Void... params) {
			// Requests RECOMMENDATION_SONGS_COUNT (10) songs in the default locale's language.
			TopRecommendationList topRecommendationList = getTopRecommendationListSync(
					mPlayListCategory, Locale.getDefault().getLanguage(),
					RECOMMENDATION_SONGS_COUNT);
			TableManager tableManager = TableManager.getInstance();
			// With no server response the whole result is built from the cache.
			if (topRecommendationList == null) {
				List<Song> songlist = tableManager
						.queryOnlineSongsByPlayListId(PlayList.ID_TOP_RECOMMENDATION);
				List<PlayListType> playListTypeList = tableManager
						.queryPlayListTypeByCategory(PlayListCategory.System);
				topRecommendationList = new TopRecommendationList();
				topRecommendationList.setSongList(songlist);
				topRecommendationList.setPlayListType(playListTypeList);
			} else {

				// Types and songs are handled separately: a non-empty part replaces its cached
				// rows, and an empty part is filled from the cache. For example, 10 songs with no
				// types caches the songs and takes the types from the table.
				List<PlayListType> playTypelist = topRecommendationList
						.getPlayListType();
				if (playTypelist != null && playTypelist.size() != 0) {
					tableManager.deletePlaylistTypeByCategory(PlayListCategory.System);
					for (PlayListType playListType : playTypelist) {
						tableManager.insertPlayListType(playListType);
					}
				} else {
					List<PlayListType> playListTypes = tableManager
							.queryPlayListTypeByCategory(PlayListCategory.System);
					topRecommendationList.setPlayListType(playListTypes);
				}

				List<Song> songlist = topRecommendationList.getSongList();
				if (songlist != null && songlist.size() != 0) {
					tableManager
							.deleteOnlineSongsByPlaylistId(PlayList.ID_TOP_RECOMMENDATION);
					for (Song song : songlist) {
						tableManager.insertOnlineSongAndToPlaylist(song,
								PlayList.ID_TOP_RECOMMENDATION);
					}
				} else {
					List<Song> songs = tableManager
							.queryOnlineSongsByPlayListId(PlayList.ID_TOP_RECOMMENDATION);
					topRecommendationList.setSongList(songs);
				}
			}
			return topRecommendationList;
		}

		/**
		 * Clearing the field lets the next getTopRecommendationList call start a new task.
		 */
		@Override
		protected void onCancelled() {

			if (mRecommendationListListener != null) {
				mRecommendationListListener.onTaskCancel();
			}
			mGetTopRecommendationListTask = null;
		}

		@Override
		protected void onPostExecute(TopRecommendationList result) {

			if (mRecommendationListListener != null) {
				// Success needs at least one of the two lists to be non-empty.
				if (result != null
						&& ((result.getPlayListType() != null && result.getPlayListType().size() > 0)
								|| (result.getSongList() != null && result.getSongList().size() > 0))) {
					mRecommendationListListener.onTaskComplete(true, result);
				} else {
					mRecommendationListListener.onTaskComplete(false, result);
				}
			}
			// Cleared after completion so later requests run again.
			mGetTopRecommendationListTask = null;
		}
	}

	/**
	 * Blocking upload of the given statistic rows.
	 */
	protected Result uploadSongStatisticDataSync(
			List<SongStatisticData> needUploadDataList) {
		OnlineServiceManager onlineServiceManager = OnlineServiceManager
				.getInstance();
		return onlineServiceManager.uploadSongStatisticData(needUploadDataList);
	}

	/**
	 * Starts a new upload task on each call; unlike the top-recommendation load, there is no guard
	 * against overlapping uploads.
	 */
	public void uploadSongStatisticData() {
		UploadSongsStatisticDataTask task = new UploadSongsStatisticDataTask();
		task.execute();
	}

	private class UploadSongsStatisticDataTask extends
			AsyncTask<Void, Void, Result> {

		@Override
		protected void onPreExecute() {

			if (mUploadStatisticTaskListener != null) {
				mUploadStatisticTaskListener.onTaskBegin();
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			TableManager tableManager = TableManager.getInstance();
			// size() is called on the result directly, so queryNeedUploadStatisticData must return
			// a list rather than null.
			List<SongStatisticData> needUploadDataList = tableManager
					.queryNeedUploadStatisticData();
			Log.d(TAG, "begin to upload statics data,size="
					+ needUploadDataList.size());

			// With nothing pending no request is made and null is returned, which the listener
			// sees as failure.
			if (needUploadDataList.size() > 0) {
				Result result = uploadSongStatisticDataSync(needUploadDataList);

				// Only result code 200 clears the upload flag, row by row, so after any other
				// outcome the rows stay flagged and are sent again by the next upload.
				if (result != null && result.getResultCode() == 200) {
					for (SongStatisticData data : needUploadDataList) {
						data.setNeedUpload(false);
						tableManager.updateStatisticDataBySongId(data);
					}
				}
				return result;
			}

			return null;
		}

		@Override
		protected void onCancelled() {

			if (mUploadStatisticTaskListener != null) {
				mUploadStatisticTaskListener.onTaskCancel();
			}
		}

		@Override
		protected void onPostExecute(Result result) {

			if (mUploadStatisticTaskListener != null) {
				// Any non-null Result counts as success, even with a code other than 200, so
				// listeners must check the code themselves.
				if (result != null) {
					mUploadStatisticTaskListener.onTaskComplete(true, result);
				} else {
					mUploadStatisticTaskListener.onTaskComplete(false, result);
				}
			}
		}

	}
}
