/*
 * Shows a list of online songs that comes either from a keyword search or from a playlist id,
 * depending on which extra the launching intent carries. A search runs through SongManager, whose
 * listener appends each partial batch to the list and, on completion, records the keyword together
 * with the filtered results. A playlist load runs through OnlineServiceProvider and installs an
 * auto-loading adapter with a loading view. A three-valued load state switches between the
 * spinner, the result text and the list. Play-state and download-status broadcasts are passed to
 * the OnlineSongPageAdapter behind the list's header wrapper so that its rows stay current.
 */
package com.tortanor.music.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.adapters.OnlineSongPageAdapter;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.download.DownloadPage;
import com.tortanor.music.local.MenuBuilder;
import com.tortanor.music.model.Song;
import com.tortanor.music.online.IMusicProvider;
import com.tortanor.music.online.SongManager;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.WidgetUtil;
import com.tortanor.music.view.AutoLoadAdapter;
import com.tortanor.music.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.List;

public class OnlineSongsActivity extends LengthwaysChild implements View.OnClickListener {

	private static final String TAG = OnlineSongsActivity.class.getSimpleName();

	public static final String EXTRA_ID = "com.tortanor.extra.id";

	public static final String EXTRA_KEYWORD = "com.tortanor.extra.keyword";

	public static final String EXTRA_SONG_ID_FROM_SERVER = "com.tortanor.extra.songIdFromServer";

	public static final String EXTRA_TITLE = "com.tortanor.extra.title";

	/**
	 * Load states read by setLoadState; each one makes exactly one of the spinner, the result text
	 * or the list visible.
	 */
	private static final int STATE_LOAD_BEGIN = 0;

	private static final int STATE_LOAD_SUCCESS = 1;

	private static final int STATE_LOAD_FAIL = 2;

	private AutoLoadListView mList;

	private TextView mLoadResult;

	private View mLoading;

	private View mSearchLayout;

	private TextView mKeyword;

	private TextView mTitle;

	/**
	 * Playlist id read from EXTRA_ID, defaulting to 0 when absent, and handed to the auto-loading
	 * adapter.
	 */
	private long mPlaylistId = 0;

	/**
	 * Set from the kind of intent received and passed to every adapter built here through
	 * setIsSearch.
	 */
	private boolean isSearch = false;

	private SongManager manager;

	private final PlayStateReceiver.OnSongStateChangeListener mStateChangeListener = new PlayStateReceiver.OnSongStateChangeListener() {

		@Override
		public void onPlayStateChange(int playState, Song song) {
			Adapter adapter = mList.getAdapter();
			if (adapter != null) {
				// This cast holds because fillData and fillAutoloadData always add a header before
				// calling setAdapter, so the list wraps the real adapter in a
				// HeaderViewListAdapter.
				HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
				OnlineSongPageAdapter onlineSongAdapter = (OnlineSongPageAdapter) headerViewListAdapter
						.getWrappedAdapter();
				onlineSongAdapter.refreshPlayState(song.getLink(), playState);
			}
		}

		@Override
		public void onFavoritesStateChange(boolean isFavorites, Song currentSong) {
			// do nothing
		}
	};

	/**
	 * Stays -1 unless the search intent supplies an id; appendDataToList writes it onto every song
	 * of every search batch.
	 */
	private long mCurrentSongIdFromServer = -1;

	private String currentKeyword = "";

	/**
	 * Set when a search begins; the first update that follows clears the previous rows and resets
	 * the flag, so later updates of the same search append instead.
	 */
	private boolean isbeginSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must exist before handleIntent, because it sets text and visibility on them.
		setupViews();
		handleIntent();
		PlayStateReceiver.registerStateReceiver(this, mStateChangeListener);
		registerDownloadStatusReceiver();
	}

	private void setupViews() {
		setContentView(R.layout.online_songs);
		mList = (AutoLoadListView) findViewById(R.id.list_main);
		mLoadResult = (TextView) findViewById(R.id.loading_result);
		mLoading = findViewById(R.id.progress_loading);
		mSearchLayout = findViewById(R.id.layout_search);
		mKeyword = (TextView) findViewById(R.id.edit_keyword);
		mTitle = (TextView) findViewById(R.id.title);
	}

	/**
	 * A keyword extra wins over an id extra, and with neither nothing is loaded. The refresh menu
	 * also calls this, so it reruns whatever the intent currently holds.
	 */
	private void handleIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_KEYWORD)) {
			setSearchBarVisible(true);
			isSearch = true;
			String keyword = intent.getStringExtra(EXTRA_KEYWORD);
			mCurrentSongIdFromServer = intent.getLongExtra(
					EXTRA_SONG_ID_FROM_SERVER, -1);
			if (!TextUtils.isEmpty(keyword)) {
				mTitle.setText(R.string.search_result);
				mKeyword.setText(keyword);
				doSearch(keyword);
			} else {
				// An empty keyword shows the search bar but starts no search.
				showToast(R.string.toast_keyword_null);
			}
		} else if (intent.hasExtra(EXTRA_ID)) {
			setSearchBarVisible(false);
			isSearch = false;
			mPlaylistId = intent.getLongExtra(EXTRA_ID, 0);
			doLoadSongs(mPlaylistId);
			if (intent.hasExtra(EXTRA_TITLE)) {
				mTitle.setText(intent.getStringExtra(EXTRA_TITLE));
			} else {
				mTitle.setText("");
			}
		}
	}

	private void doSearch(String keyword) {
		// Writing the keyword back into the intent makes a later refresh repeat the latest typed
		// search rather than the launch keyword.
		getIntent().putExtra(EXTRA_KEYWORD, keyword);
		this.currentKeyword = keyword;
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		// The soft keyboard is hidden only when some view has focus.
		if (focusView != null) {
			inputMethodManager.hideSoftInputFromWindow(
					focusView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// One SongManager is created lazily and reused by every later search, with the listener
		// attached only once.
		if (this.manager == null) {
			this.manager = new SongManager();
			this.manager.setSearchListener(this.mSearchListener);
		}
		this.manager.searchSongs(keyword);
	}

	private void doLoadSongs(long aId) {
		OnlineServiceProvider provider = OnlineServiceProvider
				.getInstance(this);
		provider.setLoadSongTaskListener(mLoadSongsListener);
		// Requests the first page from offset 0; the result arrives through mLoadSongsListener.
		provider.getSongsByPlaylistId(aId, 0, AutoLoadAdapter.ITEM_COUNT_PER_PAGE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_search:
			boolean isAvailable = checkNetwork(getLengthwaysParent());
			// If the network check fails, the click does nothing further here.
			if (isAvailable) {
				String keyword = mKeyword.getText().toString();
				// A whitespace-only keyword is rejected, but a non-empty one is searched
				// untrimmed, spaces included.
				if (TextUtils.isEmpty(keyword.trim())) {
					showToast(R.string.toast_keyword_null);
				} else {
					doSearch(keyword);
				}
			}

			break;
		case R.id.btn_playback:
			// When nothing is current, the player list is seeded from HomeActivity.songsList, if
			// it exists, before the playback screen opens.
			if (MusicUtils.getCurrentMusic() == null) {
				if (HomeActivity.songsList != null) {
					MusicUtils.setSongList(HomeActivity.songsList);
				}
			}
			Intent playbackIntent = new Intent(getLengthwaysParent(),
					MediaPlaybackActivity.class);
			startActivity(playbackIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Any other value leaves all three views unchanged.
	 */
	private void setLoadState(int state) {
		if (state == STATE_LOAD_BEGIN) {
			mLoading.setVisibility(View.VISIBLE);
			mLoadResult.setVisibility(View.GONE);
			mList.setVisibility(View.GONE);
		} else if (state == STATE_LOAD_SUCCESS) {
			mLoading.setVisibility(View.GONE);
			mLoadResult.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else if (state == STATE_LOAD_FAIL) {
			mLoading.setVisibility(View.GONE);
			mLoadResult.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}
	}

	private final SongManager.SearchListener mSearchListener = new SongManager.SearchListener() {

		@Override
		public void onSearchBegin() {
			Log.d(TAG, "onSearchBegin");
			setLoadState(STATE_LOAD_BEGIN);
			isbeginSearch = true;
		}

		@Override
		public void onSearchComplete(List<Song> songList) {
			Log.d(TAG, "onSearchComplete");
			// A null or empty final result shows the failure text. A non-empty one does not change
			// the view state here, because the rows were already shown by onSearchUpdate.
			if (songList == null || songList.size() == 0) {
				setLoadState(STATE_LOAD_FAIL);
			} else {
				// Only the keyword record is filtered; rows already appended by updates may still
				// include songs without a link.
				List<Song> submitList = filterSearchResult(songList);
				OnlineServiceProvider provider = OnlineServiceProvider
						.getInstance(OnlineSongsActivity.this.getBaseContext());
				provider.recordKeyword(
						OnlineSongsActivity.this.currentKeyword, submitList);
			}
		}

		@Override
		public void onSearchUpdate(IMusicProvider musicProvider,
				List<Song> songList) {
			Log.d(TAG, "onSearchUpdate");
			// An empty batch leaves both the list and the load state untouched.
			if (songList != null && songList.size() > 0) {
				appendDataToList(songList);
				setLoadState(STATE_LOAD_SUCCESS);
			}
		}

		@Override
		public void onSearchCancel() {
			Log.d(TAG, "onSearchCancel");
			isbeginSearch = false;
		}
	};

	private final TaskListener<List<Song>> mLoadSongsListener = new TaskListener<List<Song>>() {

		@Override
		public void onTaskBegin() {
			setLoadState(STATE_LOAD_BEGIN);
		}

		@Override
		public void onTaskComplete(boolean success, List<Song> result) {
			if (success) {
				// Each success builds a new adapter for mPlaylistId rather than appending to the
				// old one.
				fillAutoloadData(result, mPlaylistId);
				setLoadState(STATE_LOAD_SUCCESS);
			} else {
				setLoadState(STATE_LOAD_FAIL);
			}

		}

		@Override
		public void onTaskCancel() {

		}

	};

	private List<Song> filterSearchResult(List<Song> songList) {
		List<Song> songListAfterFilter = new ArrayList<Song>();
		int size = songList.size();
		for (int i = 0; i < size; i++) {
			Song current = songList.get(i);
			// For example, [A with a link, null, B with an empty link] becomes [A].
			if (current != null && !TextUtils.isEmpty(current.getLink())) {
				songListAfterFilter.add(songList.get(i));
			}
		}
		return songListAfterFilter;
	}

	private void showToast(int aResId) {
		Toast.makeText(this, aResId, Toast.LENGTH_SHORT).show();
	}

	private void setSearchBarVisible(boolean aVisible) {
		if (aVisible) {
			mSearchLayout.setVisibility(View.VISIBLE);
		} else {
			mSearchLayout.setVisibility(View.GONE);
		}
	}

	private void fillData(List<Song> aList) {
		// A blank header view is added once, so click and menu positions must subtract
		// getHeaderViewsCount.
		if (mList.getHeaderViewsCount() == 0) {
			mList.addHeaderView(new View(this));
		}
		// Unlike fillAutoloadData, this passes -1 and false instead of the playlist id and true,
		// and adds no loading view.
		OnlineSongPageAdapter adapter = new OnlineSongPageAdapter(this, aList,
				-1, false);
		adapter.setIsSearch(isSearch);
		mList.setAdapter(adapter);
		mList.setOnCreateContextMenuListener(mCreateContextMenuListener);
		mList.setOnItemClickListener(mOnItemClickListener);
	}

	private void appendDataToList(List<Song> songList) {
		if (songList != null) {
			for (Song song : songList) {
				// Every song in the batch gets the same server id.
				song.setId(mCurrentSongIdFromServer);
			}

			OnlineSongPageAdapter adapter = (OnlineSongPageAdapter) WidgetUtil
					.getActualAdapter(mList.getAdapter());
			if (adapter != null) {
				// For example, a new search whose first batch has 10 songs clears the old rows and
				// shows 10; a second batch of 5 is appended, giving 15.
				if (isbeginSearch) {
					adapter.clear();
					isbeginSearch = false;
				}
				adapter.addPlayList(songList);
			} else {
				// With no adapter yet, the first batch builds one, so there is nothing old to
				// clear.
				isbeginSearch = false;
				fillData(songList);
			}
		}
	}

	private void fillAutoloadData(List<Song> aList, long playListId) {
		if (mList.getHeaderViewsCount() == 0) {
			mList.addHeaderView(new View(this));
		}
		OnlineSongPageAdapter adapter = new OnlineSongPageAdapter(this, aList,
				playListId, true);
		mList.addLoadingView(R.layout.loading_view);
		adapter.setIsSearch(isSearch);
		mList.setAdapter(adapter);
		mList.setOnCreateContextMenuListener(mCreateContextMenuListener);
		mList.setOnItemClickListener(mOnItemClickListener);
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			OnlineSongPageAdapter adapter = (OnlineSongPageAdapter) WidgetUtil
					.getActualAdapter(mList.getAdapter());
			if (adapter != null) {
				// With one header, a tap at list position 3 selects adapter row 2.
				int actualPos = position - mList.getHeaderViewsCount();
				adapter.handleClickEvent(actualPos);
			}
		}
	};

	private final View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			OnlineSongPageAdapter adapter = (OnlineSongPageAdapter) WidgetUtil
					.getActualAdapter(mList.getAdapter());
			if (adapter != null) {
				// Uses the same header offset as item clicks, so the menu refers to the row that
				// was long-pressed.
				int actualPos = contextMenuInfo.position
						- mList.getHeaderViewsCount();
				MenuBuilder.buildOnlineDownloadMenu(getLengthwaysParent(),
						adapter, actualPos, null);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.online, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_item_refresh:
			// A refresh rebuilds from the intent, which for a search holds the keyword most
			// recently written by doSearch.
			handleIntent();
			break;
		case R.id.menu_item_download_management:
			Intent downloadPageIntent = new Intent(this, DownloadPage.class);
			startActivityForParent(downloadPageIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate.
		unregisterDownloadStatusReceiver();
	}

	private void registerDownloadStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tortanor.intent.action.DOWNLOAD_START");
		filter.addAction("tortanor.intent.action.DOWNLOAD_COMPLETED");
		filter.addAction("tortanor.int.action.DOWNLOAD_CANCEL");
		filter.addAction("tortanor.intent.action.DOWNLOAD_CANCEL_ALL");
		registerReceiver(downloadStatusReceiver, filter);
	}

	private void unregisterDownloadStatusReceiver() {
		unregisterReceiver(downloadStatusReceiver);
	}

	private final BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String link = intent.getStringExtra("link");
			String path = intent.getStringExtra("file_path");
			// Status falls back to 491 when the broadcast carries none, which the completion
			// branch treats as a failure.
			int status = intent.getIntExtra("status", 491);
			Log.d(TAG, "link = " + link);
			Log.d(TAG, "filePath = " + path);
			Log.d(TAG, "status = " + status);
			OnlineSongPageAdapter adapter = (OnlineSongPageAdapter) WidgetUtil
					.getActualAdapter(mList.getAdapter());
			if (adapter != null) {
				// download state codes passed on to the adapter
				if ("tortanor.intent.action.DOWNLOAD_COMPLETED".equals(action)) {
					Log.v(TAG,
							"downloadStatusReceiver::onReceive,action = ACTION_DOWNLOAD_COMPLETED");
					// A completion carrying any status other than 200 or 491 leaves the row
					// unchanged.
					if (status == 200) {
						adapter.refreshDownloadState(link, Song.DOWNLOAD_COMPLETE);
					}

					else if (status == 491) {
						adapter.refreshDownloadState(link, Song.DOWNLOAD_FAILED);
					}
				} else if ("tortanor.int.action.DOWNLOAD_CANCEL"
						.equals(action)) {
					Log.v(TAG,
							"downloadStatusReceiver::onReceive,action = ACTION_DOWNLOAD_CANCEL");
					adapter.refreshDownloadState(link, Song.DOWNLOAD_NOT_START);
				} else if ("tortanor.intent.action.DOWNLOAD_START".equals(action)) {
					Log.v(TAG,
							"downloadStatusReceiver::onReceive,action = ACTION_DOWNLOAD_START");
					adapter.refreshDownloadState(link, Song.DOWNLOAD_ON_GOING);
				} else if ("tortanor.intent.action.DOWNLOAD_CANCEL_ALL"
						.equals(action)) {
					// Resets every row rather than the single row named by the link.
					adapter.refreshDownloadStateCancelAll();
				}
			}

		}
	};
}
