/*
 * Shows a list of local songs loaded on a background task, switching among a loading bar, a
 * no-result text and the list. A tap plays the whole list from that row, toggles pause if the row
 * is already playing, or offers an online search when the file is missing. An edit mode shows
 * checkboxes and a bar with select-all, delete-selected and add-to-playlist buttons. The options
 * menu rescans storage into the playlist given by getPlaylistId. LoadSongsSync, getPlaylistId and
 * updateFavorite are overridable hooks. The activity registers its own broadcast receiver in
 * onCreate and unregisters it in onDestroy, keeping the adapter's playing marker current.
 */
package com.tortanor.music.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.adapters.SongAdapter;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.local.MenuBuilder;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.scanner.MediaScanner;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.TortanorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongsActivity extends LengthwaysChild implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final int MODE_LIST_ALL_SONGS = 0;
	public static final int MODE_LIST_BY_ARTIST = 1;
	public static final int MODE_LIST_BY_ALBUM = 2;
	public static final int MODE_LIST_BY_CUSTOM = 3;

	public static final String KEY_TITLE = "Title";
	public static final String KEY_ARTIST_ID = "ArtistId";
	public static final String KEY_ALBUM_ID = "AlbumId";
	public static final String KEY_PLAYLIST_ID = "PlaylistId";
	public static final String KEY_PLAYLIST_BACKUP_ID = "PlaylistBackupId";

	/**
	 * Values passed to setState, each selecting which of the three views is visible.
	 */
	private static final int STATE_BEGIN = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_NO_RESULT = 2;

	private ListView mSongListView;
	private ProgressBar mLoadingBar;
	private TextView mNoResult;
	protected Button mEditButton;
	protected SongAdapter mSongAdapter;
	/**
	 * Also read by onCreateOptionsMenu to disable scanning while editing.
	 */
	protected boolean editEnable = false;
	/**
	 * Starts empty so size checks in onClick work before loading finishes; fillData replaces the
	 * reference.
	 */
	protected List<Song> songs = new ArrayList<Song>();
	protected LinearLayout editLayout;
	/**
	 * Leaving edit mode also clears the selection and resets the select-all button, so neither
	 * carries into the next edit session.
	 */
	private final View.OnClickListener mEditButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (null != mSongAdapter && songs != null) {
				editEnable = !editEnable;
				mSongAdapter.setIsEditEnable(editEnable);
				if (editEnable) {
					mEditButton.setText(getText(R.string.done));
					editLayout.setVisibility(View.VISIBLE);
				} else {
					mEditButton.setText(getText(R.string.edit));
					editLayout.setVisibility(View.GONE);
					mSongAdapter.selectNone();
					isSelectedAll = true;
					selectButton.setText(R.string.selected_all);
				}
			}
		}
	};
	protected static final int INDEX_SCAN = 0;
	/**
	 * Options menu item ids: scan is 0, new list is 1.
	 */
	protected static final int INDEX_NEW_LIST = INDEX_SCAN + 1;

	private final View.OnCreateContextMenuListener mOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The context-menu position counts list header views; subtracting them gives the
			// adapter index. Example: one header and position 3 gives index 2.
			int selectedSongIndex = adapterContextMenuInfo.position - mSongListView.getHeaderViewsCount();
			Song song = mSongAdapter.getItem(selectedSongIndex);
			// Only songs whose file exists get the full menu with a click handler; missing files
			// get a menu with a null listener.
			if (song.existInFile()) {
				MenuBuilder.buildLocalSongsMenu(getLengthwaysParent(), song, new LocalSongMenuOnClick(selectedSongIndex));
			} else {
				MenuBuilder.buildMenuOnNotExist(getLengthwaysParent(), song, null);
			}

		}
	};

	/**
	 * Remembers the adapter index captured when the menu was built, so preview can start playback
	 * there.
	 */
	private final class LocalSongMenuOnClick implements MenuBuilder.MenuOnClickListener {
		private final int mSelectedSongIndex;

		public LocalSongMenuOnClick(int selectedSongIndex) {
			mSelectedSongIndex = selectedSongIndex;
		}

		@Override
		public void onClick(int menuId, Song song, boolean resultOk) {
			switch (menuId) {
				case MenuBuilder.MENU_INDEX_EDIT_TAGS: {
					if (resultOk) {
						// After a successful tag edit, the rows are redrawn and an UpdateArtist
						// broadcast is sent.
						mSongAdapter.notifyDataSetChanged();
						notifyArtistChange();
					}
					break;
				}

				case MenuBuilder.MENU_INDEX_DELETE: {
					deleteSong(song);
					break;
				}

				case MenuBuilder.MENU_INDEX_PREVIEW: {
					// Plays the whole songs list from the captured index and opens the player
					// screen.
					PlaySongs(songs, mSelectedSongIndex);
				}
					break;
			}
		}
	}

	/**
	 * Owns the scan progress dialog: it is created on scan begin and closed on cancel or
	 * completion, and only while it is still showing.
	 */
	private final MediaScanner.MediaScanListener mScannerListener = new MediaScanner.MediaScanListener() {
		private ProgressDialog mProgressDialog;

		private final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface unused) {
				MediaScanner scanner = MediaScanner.getInstance(getBaseContext());
				// Cancels and shows the toast only if the scanner still reports scanning when the
				// dialog closes.
				if (scanner.isScanning()) {
					scanner.cancelScan();
					Toast.makeText(getLengthwaysParent(), R.string.scan_cancel, Toast.LENGTH_LONG).show();
				}
			}
		};

		@Override
		public void onScanBegin(List<File> scanFolder) {
			mProgressDialog = new ProgressDialog(getLengthwaysParent());
			mProgressDialog.setMessage(getText(R.string.scanning));
			mProgressDialog.setOnDismissListener(mDismissListener);
			mProgressDialog.show();
		}

		@Override
		public void onScanCancel() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onScanning(File currentScanFile, Song currentScanSong) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.setMessage("Found:" + currentScanSong.getTitle());
			}
		}

		@Override
		public void onScanComplete(List<Song> scanResult) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// A non-empty result replaces the list through fillData; an empty or null result shows
			// the no-result text.
			if (scanResult != null && scanResult.size() > 0) {
				setState(STATE_SUCCESS);
				fillData(scanResult);
			} else {
				setState(STATE_NO_RESULT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.local_songs_list);

		// Views must be bound before startLoadSongs, because the task's onPreExecute calls
		// setState on them.
		initContentView();

		startLoadSongs();

		registerStateChangeListener();
	}

	private void initContentView() {
		mSongListView = (ListView) findViewById(R.id.song_list);
		mNoResult = (TextView) findViewById(R.id.result);
		mLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);

		mEditButton = (Button) findViewById(R.id.edit);
		mEditButton.setText(getText(R.string.edit));
		mEditButton.setOnClickListener(mEditButtonListener);

		setTitle(getText(R.string.songs).toString());

		editLayout = (LinearLayout) findViewById(R.id.edit_layout);
		editLayout.setVisibility(View.GONE);

		selectButton = (Button) findViewById(R.id.selected_all);
		selectButton.setOnClickListener(this);
		findViewById(R.id.delete_selected).setOnClickListener(this);
		findViewById(R.id.list_add_to).setOnClickListener(this);

	}

	protected void setTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
	}

	protected void startLoadSongs() {
		LoadSongsTask task = new LoadSongsTask();
		task.execute();
	}

	/**
	 * Runs on the AsyncTask worker thread, so overrides must not touch views.
	 */
	protected List<Song> LoadSongsSync() {
		TableManager tableManager = TableManager.getInstance();
		return tableManager.queryLocalAllSongs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration done in onCreate.
		unregisterStateChangeListener();
	}

	public class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

		@Override
		protected List<Song> doInBackground(Void... params) {

			return LoadSongsSync();

		}

		@Override
		protected void onPostExecute(List<Song> result) {
			// A null or empty result shows the no-result text instead of the list.
			if (result != null && result.size() != 0) {
				fillData(result);
				setState(STATE_SUCCESS);
			} else {
				setState(STATE_NO_RESULT);
			}
		}

		@Override
		protected void onPreExecute() {
			setState(STATE_BEGIN);
		}
	}

	/**
	 * Hook invoked from the favorites broadcast; it does nothing in this class.
	 */
	protected void updateFavorite(Song currentSong){
		//for override
	}
	
	/**
	 * Exactly one of the three views is visible afterward; any other value changes nothing.
	 */
	private void setState(int state) {
		if (state == STATE_BEGIN) {
			mNoResult.setVisibility(View.GONE);
			mLoadingBar.setVisibility(View.VISIBLE);
			mSongListView.setVisibility(View.GONE);
		} else if (state == STATE_NO_RESULT) {
			mNoResult.setVisibility(View.VISIBLE);
			mLoadingBar.setVisibility(View.GONE);
			mSongListView.setVisibility(View.GONE);
		} else if (state == STATE_SUCCESS) {
			mNoResult.setVisibility(View.GONE);
			mLoadingBar.setVisibility(View.GONE);
			mSongListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the songs reference and builds a fresh adapter, marking whatever MusicUtils reports
	 * as currently playing, and shows the list.
	 */
	protected void fillData(final List<Song> ls) {
		songs = ls;
		mSongAdapter = new SongAdapter(this, songs);
		// The new adapter starts by marking the song MusicUtils reports as current.
		mSongAdapter.setPlayingSong(MusicUtils.getCurrentMusic());
		mSongListView.setAdapter(mSongAdapter);
		mSongListView.setOnItemClickListener(this);
		mSongListView.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
		setState(STATE_SUCCESS);
	}

	/**
	 * Overload taking an explicit list, used by the preview menu entry.
	 */
	protected void PlaySongs(List<Song> songs, int currentSelectedIndex) {
		MusicUtils.playAll(this, songs, currentSelectedIndex);
		Intent intent = new Intent(this, MediaPlaybackActivity.class);
		startActivity(intent);
	}

	protected void deleteSong(Song song) {
		TableManager tableManager = TableManager.getInstance();
		// The database row goes first; the file is deleted and the row removed from the adapter
		// only if that succeeds, so a failed delete leaves the file in place.
		boolean success = tableManager.deleteLocalSong(song);
		if (success) {
			song.deleteSavedFile();
			mSongAdapter.remove(song);
			notifyArtistChange();
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, INDEX_SCAN, Menu.NONE, R.string.scan).setIcon(R.drawable.menu_scan_sd_card);
		menu.add(Menu.NONE, INDEX_NEW_LIST, Menu.NONE, R.string.new_list).setIcon(R.drawable.menu_new_list);
		MenuItem scanMenuItem = menu.findItem(INDEX_SCAN);
		// Scanning is disabled while edit mode is on.
		scanMenuItem.setEnabled(!editEnable);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == INDEX_SCAN) { // scan button
			TableManager tableManager = TableManager.getInstance();
			// The target playlist comes from the getPlaylistId hook.
			PlayList localList = tableManager.queryPlaylistById(getPlaylistId());
			MediaScanner scanner = MediaScanner.getInstance(getBaseContext());
			scanner.setMediaScanListener(mScannerListener);

			scanner.scanMediaStorageInto(localList);

		} else if (item.getItemId() == INDEX_NEW_LIST) {// new playlist button
			MenuBuilder.buildNewListDialog(getLengthwaysParent(), null);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hook for the playlist a scan fills; this class returns -1.
	 */
	protected long getPlaylistId() {
		return -1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mSongAdapter != null) {
			if (editEnable) {
				// In edit mode a tap toggles that row's check instead of playing.
				mSongAdapter.setCheckedAt(position);
			} else {
				PlaySongs(position);
			}
		}
	}

	private void PlaySongs(int position) {
		final Song song = mSongAdapter.getItem(position);
		boolean existInFile = song.existInFile();
		if (existInFile) {
			// Tapping the song that is already current toggles pause or resume instead of
			// restarting it.
			if (song.isCurrentPlayingSong(MusicUtils.getCurrentMusic())) {
				MusicUtils.pauseOrResume();
			} else {
				MusicUtils.playAll(this, songs, position);
				Intent intent = new Intent(this, MediaPlaybackActivity.class);
				startActivity(intent);
			}
		} else {
			TortanorDialog.Builder b = new TortanorDialog.Builder(getLengthwaysParent());
			// 引导用户去网络上搜索歌名
			TextView fileNotExitTipsView = new TextView(getBaseContext());
			fileNotExitTipsView.setText(R.string.file_not_exit_goto_search);
			fileNotExitTipsView.setGravity(Gravity.CENTER);
			fileNotExitTipsView.setTextColor(getResources().getColor(android.R.color.black));
			// The tip view fills the width and is fixed at 100 pixels high, since LayoutParams
			// sizes are in pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100);
			fileNotExitTipsView.setLayoutParams(lp);

			b.setTitle(getText(R.string.notice).toString());
			b.setView(fileNotExitTipsView);
			b.setRightButton(getText(R.string.cancel).toString(), null);
			b.setLeftButton(getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Switching to the online tab needs HomeActivity.sInstance; the search, keyed
					// by the song title, also needs OnlineTabActivity.sInstance.
					if (HomeActivity.sInstance != null) {
						// switch to the online tab
						HomeActivity.sInstance.setSelectedIndex(HomeActivity.INDEX_ONLINE_TAB);
						if (OnlineTabActivity.sInstance != null) {
							Intent intent = new Intent(getLengthwaysParent(), OnlineSongsActivity.class);
							intent.putExtra("parent", OnlineTabActivity.sInstance);
							intent.putExtra("com.tortanor.extra.keyword", song.getTitle());
							OnlineTabActivity.sInstance.launchNewActivity(intent);
						}
					}

				}
			});
			b.create().show();
		}
	}

	private Button selectButton;

	@Override
	public void onClick(View v) {
		// This first switch handles playback buttons whether or not the adapter exists; the second
		// handles the edit bar only once songs are loaded.
		switch (v.getId()) {

			case R.id.play_mode_btn:
				if (songs.size() > 0) {
					Random random = new Random();
					// nextInt(n) returns 0 to n-1, so with 5 songs index is 0 to 4 and the range
					// check holds.
					int index = random.nextInt(songs.size());
					if (index >= 0 && index < songs.size()) {
						MusicUtils.playAll(this, songs, index);
						Intent intent = new Intent(this, MediaPlaybackActivity.class);
						startActivity(intent);
					}
				}
				break;

			case R.id.btn_playback:
				// If nothing is current, the player is seeded with HomeActivity.songsList before
				// the player screen opens.
				if (MusicUtils.getCurrentMusic() == null && HomeActivity.songsList != null) {
					MusicUtils.setSongList(HomeActivity.songsList);
				}
				Intent intent = new Intent(this, MediaPlaybackActivity.class);
				startActivity(intent);
				break;
		}

		if (mSongAdapter != null) {
			int id = v.getId();
			switch (id) {
				case R.id.selected_all:
					// The label shows the action the next press will take: after selecting all, it
					// offers cancel-all.
					isSelectedAll = !isSelectedAll;
					if (isSelectedAll) {
						selectButton.setText(R.string.selected_all);
						mSongAdapter.selectNone();
					} else {
						selectButton.setText(R.string.cancel_all);
						mSongAdapter.selectAll();
					}
					break;

				case R.id.delete_selected:
					removeSelectedSongs();
					break;

				case R.id.list_add_to:
					selectedSongs = mSongAdapter.getCheckedList();
					// The add-to menu opens whenever the list has songs, whatever is checked.
					if (songs.size() > 0) {
						MenuBuilder.buildMenuListAddTo(getLengthwaysParent(), selectedSongs);
					}
					break;
			}
		}
	}

	protected List<Song> selectedSongs;
	/**
	 * True means the button currently offers select-all; this matches the empty selection at
	 * start.
	 */
	private boolean isSelectedAll = true;

	/**
	 * The adapter drops the rows at once on the UI thread, while the database deletes run in the
	 * background on this call's selection. Individual delete results are not checked.
	 */
	protected void removeSelectedSongs() {
		selectedSongs = mSongAdapter.getCheckedList();
		if (selectedSongs != null && selectedSongs.size() > 0) {
			mSongAdapter.removeSelectedSongs(selectedSongs);
			final TableManager tableManager = TableManager.getInstance();
			// A final copy for the task, so later assignments to selectedSongs do not change what
			// gets deleted.
			final List<Song> removed = selectedSongs;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					for (int i = 0; i < removed.size(); i++) {
						tableManager.deleteLocalSong(removed.get(i));
					}
					// Sent from the worker thread once all the deletes have been issued.
					notifyArtistChange();
					return null;
				}
			}.execute();
		}
	}

	protected void notifyArtistChange() {
		// Broadcasts UpdateArtist with no extras.
		Intent i = new Intent("com.tortanor.Intent.Action.UpdateArtist");
		sendBroadcast(i);
	}

	private void registerStateChangeListener() {
		IntentFilter filter = new IntentFilter();
		// The same three actions PlayStateReceiver's instance forwards, but delivered to this
		// activity's own methods.
		filter.addAction("tortanor.intent.action.asyncopencomplete");
		filter.addAction("tortanor.intent.action.playstatechanged");
		filter.addAction("com.tortanor.Intent.Action.UpdateFavorites");
		registerReceiver(mStateChangeListener, filter);
	}

	private void unregisterStateChangeListener() {
		unregisterReceiver(mStateChangeListener);
	}

	private BroadcastReceiver mStateChangeListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Read before the action check; both branches dereference it, so these broadcasts are
			// expected to include a "currentMusic" extra.
			Song s = intent.getParcelableExtra("currentMusic");
			if ("tortanor.intent.action.asyncopencomplete".equals(action)
					|| "tortanor.intent.action.playstatechanged".equals(action)) {
				onPlayStateChange(s.getPlayState(), s);
			}
			if ("com.tortanor.Intent.Action.UpdateFavorites".equals(intent.getAction())) {
				Log.v("mReceiver", "ACTION_UPDATE_FAVORITES");
				onFavoritesStateChange(s.isFavorites(), s);
			}
		}
	};

	/**
	 * playState is not used; only the song is passed to the adapter as the playing one, and a null
	 * song or unloaded adapter is ignored.
	 */
	public void onPlayStateChange(int playState, Song song) {
		if (song != null && mSongAdapter != null) {
			mSongAdapter.setPlayingSong(song);
		}
	}

	/**
	 * Delegates to the updateFavorite hook, which does nothing unless overridden.
	 */
	public void onFavoritesStateChange(boolean isFavorites, Song song) {
		updateFavorite(song);
	}

}
