/*
 * Shows the download list as a tabbed, grouped list and lets the user play, retry, cancel, delete
 * or clear entries. The list is backed by one cursor over the downloads provider, with rows
 * ordered by oldest modification first. The tab controller and the adapter's expanded group are
 * linked through groupPosition: a tab change expands the matching group, and the menus, clicks and
 * resume read that index back. Most handlers first have the adapter move the shared cursor to a
 * row and then read the cached column indexes. A content observer is registered for each running
 * download whose dialog is open, so the dialog closes once that download succeeds; the observer is
 * dropped on pause.
 */
package com.tortanor.music.download;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.TortanorDialog;
import com.tortanor.music.view.TabController;

import java.io.File;

public class DownloadPage extends LengthwaysChild implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = DownloadPage.class.getSimpleName();

	private Cursor mDownloadCursor;

	private ListView mListView;

	private DownloadAdapter mDownloadAdapter;

	/**
	 * Column indexes are looked up once in onCreate and are valid only for mDownloadCursor's
	 * projection.
	 */
	private int mTitleColumnId;

	private int mStatusColumnId;

	private int mIdColumnId;

	/**
	 * Holds the packed adapter position of the row whose dialog was last opened. The dialog click
	 * handlers move the cursor back to this row, because counting and pruning passes move the
	 * shared cursor in the meantime.
	 */
	private long mContextMenuPosition;

	/**
	 * Only one observer is kept; registering one for another download first unregisters the old
	 * one.
	 */
	private ContentObserver mContentObserver;

	private TabController mTabController;
	private TextView titleView;

	private final TabController.OnTabChangeListener mTabChangeListener = new TabController.OnTabChangeListener() {
		@Override
		public void onSelectedTabIndexChanged(int index, int oldIndex) {
			setCurrentIndex(index);
		}
	};

	/**
	 * Index of the selected tab and expanded group. The menu and clear logic treat 0 and 1
	 * differently: cancel-all is hidden on 1, and clearing removes failed downloads on 0 and
	 * successful ones on 1.
	 */
	private int groupPosition = 0;

	/**
	 * Only the downloading dialog is stored, so that ChangeObserver can cancel it later.
	 */
	private TortanorDialog tortanorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_list);

		mTabController = (TabController) findViewById(R.id.tab_controller);
		mTabController.setOnTabChangeListener(mTabChangeListener);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.download_management);
		mListView = (ListView) findViewById(R.id.mlist);
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);

		// The column indexes cached below depend on this projection, so a column renamed here must
		// also be renamed in every getColumnIndexOrThrow call.
		mDownloadCursor = getContentResolver().query(
				Downloads.CONTENT_URI,
				new String[] { "_id", "title",
						"description",
						"notificationextras",
						"uri", "_data",
						"status",
						"current_bytes",
						"total_bytes",
						"control",
						"notificationpackage",
						"lastmod",
						"visibility",
						"mimetype", }, null, null,
				"lastmod ASC");
		// With a null cursor no adapter is created, so setCurrentIndex and expandGroup do nothing
		// and the options menu stays empty.
		if (mDownloadCursor != null) {
			mStatusColumnId = mDownloadCursor
					.getColumnIndexOrThrow("status");
			mIdColumnId = mDownloadCursor
					.getColumnIndexOrThrow("_id");
			mTitleColumnId = mDownloadCursor
					.getColumnIndexOrThrow("title");
			mDownloadAdapter = new DownloadAdapter(this, mDownloadCursor);
			mListView.setAdapter(mDownloadAdapter);
			mListView.setOnCreateContextMenuListener(this);
		}

		Intent intent = getIntent();
		// Switches to the group that holds the download named by the launching intent's data URI,
		// if it has one.
		expandGroup(intent);
	}

	/**
	 * Called from the tab listener. The tab is recorded in groupPosition only when an adapter
	 * exists; without one the stored index stays 0.
	 */
	private void setCurrentIndex(int index) {
		if (mDownloadAdapter != null) {
			groupPosition = index;
			mDownloadAdapter.expandGroup(index);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Each resume selects the current tab again and then prunes rows whose files are missing.
		mTabController.setSelectedIndex(groupPosition);
		clearBadFile();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// The observer is unregistered here but the field keeps its reference. The next context
		// menu unregisters it again before replacing it.
		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mDownloadCursor != null) {
			if (!mDownloadCursor.isClosed()) {
				mDownloadCursor.close();
			}
			mDownloadCursor = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// A new intent delivered to this page switches to the tab that holds its download, in the
		// same way as at creation.
		expandGroup(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Log.v(TAG, "groupPosition = " + groupPosition);
		// pos is a child index inside the current group. The adapter moves the shared cursor to
		// that row before its status is read.
		mDownloadAdapter.moveCursorToChildPosition(groupPosition, pos);
		// The visibility flag is cleared before the success check, so clicking any finished row,
		// failed or successful, marks it hidden.
		hideCompletedDownload();
		int status = mDownloadCursor.getInt(mStatusColumnId);
		if (Downloads.isStatusCompleted(status)) {
			if (Downloads.isStatusSuccess(status)) {
				// pos is then used as an index into getAllSongs(), and playback starts only when
				// that index lies inside the returned array.
				playMusic(pos);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mDownloadCursor != null) {
			getMenuInflater().inflate(R.menu.downloadhistory, menu);
			menu.findItem(R.id.download_menu_cancel_all).setEnabled(
					getCancelableCount() > 0);
			menu.findItem(R.id.download_menu_clear_all).setEnabled(
					getClearableCount() > 0);
			// On the second tab the cancel-all item is hidden, although its enabled state was
			// still computed above.
			if (groupPosition == 1) {
				menu.findItem(R.id.download_menu_cancel_all).setVisible(false);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Any other item id returns false, so the framework keeps handling it.
		switch (item.getItemId()) {

		case R.id.download_menu_clear_all:
			promptClearList();
			handled = true;
			break;

		case R.id.download_menu_cancel_all:
			promptCancelAll();
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (mDownloadCursor != null) {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The adapter treats the list position as a packed child position. If it cannot
			// resolve that position, no dialog is shown and mContextMenuPosition keeps its old
			// value.
			long packedPosition = mi.position;
			if (mDownloadAdapter.moveCursorToPackedChildPosition(packedPosition)) {
				mContextMenuPosition = packedPosition;
				String title = mDownloadCursor.getString(mTitleColumnId);
				int status = mDownloadCursor.getInt(mStatusColumnId);
				if (Downloads.isStatusCompleted(status)) {
					if (Downloads.isStatusSuccess(status)) {
						// The packed position is narrowed to int and later used as the play index
						// for the preview action.
						showDownloadedDialog(title, (int) packedPosition);
					} else {
						showDownloadFailedDialog(title);
					}
				} else {
					Uri uri = ContentUris
							.withAppendedId(Downloads.CONTENT_URI,
									mDownloadCursor.getLong(mIdColumnId));

					// watch the running download so the dialog closes once it finishes
					if (mContentObserver != null) {
						getContentResolver().unregisterContentObserver(
								mContentObserver);
					}
					mContentObserver = new ChangeObserver(uri);
					getContentResolver().registerContentObserver(uri, false,
							mContentObserver);

					showDownloadingDialog(title);
				}
			}
		}
	}

	/**
	 * A non-completed download with status 193 is started, and any other non-completed status
	 * pauses it. Completed downloads are left alone.
	 */
	private void startOrPauseDownload(int status, long id) {
		if (!Downloads.isStatusCompleted(status)) {
			if (status == 193) {
				DownloadManager.startDownload(getContentResolver(), id);
			} else {
				DownloadManager.pauseDownload(getContentResolver(), id);
			}
		}
	}

	/**
	 * The trailing id of the data URI picks the group that holds that download. Missing data or an
	 * unknown id (a negative group) falls back to group 0, and the tab is selected only when that
	 * group exists.
	 */
	private void expandGroup(Intent intent) {
		if (mDownloadAdapter != null) {
			int groupToShow = 0;
			if (intent != null && intent.getData() != null) {
				long id = ContentUris.parseId(intent.getData());
				groupToShow = mDownloadAdapter.groupFromChildId(id);
			}
			if (groupToShow < 0) {
				groupToShow = 0;
			}
			if (mDownloadAdapter.getGroupCount() > groupToShow) {
				Log.v("DownloadPage", "expandGroup groupToShow = "
						+ groupToShow);
				mTabController.setSelectedIndex(groupToShow);
			}
		}
	}

	/**
	 * Acts on the row the cursor points at now. A completed row with visibility 1 is written back
	 * with visibility 0 through its own id URI; a running row, or one already at 0, is left as is.
	 */
	private void hideCompletedDownload() {
		int status = mDownloadCursor.getInt(mStatusColumnId);
		int visibilityColumn = mDownloadCursor
				.getColumnIndexOrThrow("visibility");
		int visibility = mDownloadCursor.getInt(visibilityColumn);
		if (Downloads.isStatusCompleted(status)
				&& visibility == 1) {
			ContentValues values = new ContentValues();
			values.put("visibility",
					0);
			getContentResolver().update(
					ContentUris.withAppendedId(Downloads.CONTENT_URI,
							mDownloadCursor.getLong(mIdColumnId)), values, null, null);
		}
	}

	private void playMusic(int position) {
		Song[] list = getAllMusic();
		if (list != null && list.length > 0) {
			if (position < list.length) {
				onPlayAtPosition(list, position);
			}
		}
	}

	/**
	 * Returns null when there is no adapter, and playMusic treats that the same as an empty list.
	 */
	protected Song[] getAllMusic() {
		return mDownloadAdapter != null ? mDownloadAdapter.getAllSongs() : null;
	}

	/**
	 * A negative index is clamped to 0. playAll runs on a background thread, and the player screen
	 * is started only after it returns, on the UI thread.
	 */
	protected void onPlayAtPosition(final Song[] list, final int index) {
		final int position;
		if (index < 0) {
			position = 0;
		} else {
			position = index;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				MusicUtils.playAll(DownloadPage.this, list, position);
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				startActivity(new Intent(DownloadPage.this, MediaPlaybackActivity.class));
			}

		}.execute();
	}

	/**
	 * Walks every row and collects the ids of completed rows whose non-null _data path no longer
	 * exists on disk. The ids are joined into one OR'ed where clause so that a single delete
	 * removes them all. For example, missing ids 4 and 9 give "_id = '4' OR _id = '9'". The cursor
	 * is left past the last row.
	 */
	private void clearBadFile() {
		if (mDownloadCursor != null) {

			String where = null;
			mDownloadCursor.moveToFirst();

			while (!mDownloadCursor.isAfterLast()) {
				if (Downloads.isStatusCompleted(mDownloadCursor.getInt(mStatusColumnId))) {
					int filenameColumnId = mDownloadCursor
							.getColumnIndexOrThrow("_data");
					String file = mDownloadCursor.getString(filenameColumnId);
					if (file != null) {
						File subfile = new File(file);
						if (!subfile.exists()) {
							long subid = mDownloadCursor.getLong(mIdColumnId);
							if (where == null) {
								where = "_id = '" + subid + "'";
							} else {
								where += " OR _id = '" + subid + "'";
							}
						}
					}
				}
				mDownloadCursor.moveToNext();
			}
			if (where != null) {
				getContentResolver().delete(Downloads.CONTENT_URI, where, null);
			}
		}
	}

	/**
	 * Counts rows that are not yet completed. The shared cursor ends up past the last row, so
	 * callers that need a particular row must move it again.
	 */
	private int getCancelableCount() {
		int countCancelable = 0;
		if (mDownloadCursor != null) {
			mDownloadCursor.moveToFirst();
			while (!mDownloadCursor.isAfterLast()) {
				int status = mDownloadCursor.getInt(mStatusColumnId);
				if (!Downloads.isStatusCompleted(status)) {
					countCancelable++;
				}
				mDownloadCursor.moveToNext();
			}
		}

		return countCancelable;
	}

	/**
	 * Counts completed rows, the complement of getCancelableCount. An empty cursor gives 0 because
	 * moveToFirst fails.
	 */
	private int getClearableCount() {
		int countClearable = 0;
		if (mDownloadCursor.moveToFirst()) {
			while (!mDownloadCursor.isAfterLast()) {
				int status = mDownloadCursor.getInt(mStatusColumnId);
				if (Downloads.isStatusCompleted(status)) {
					countClearable++;
				}
				mDownloadCursor.moveToNext();
			}
		}
		return countClearable;
	}

	private void promptCancelAll() {
		int countCancelable = getCancelableCount();
		// With exactly one cancelable download it is cancelled at once without a dialog. Two or
		// more ask first, with the count in the message. In both cases the cancel-all broadcast
		// follows the provider call.
		if (countCancelable == 0) {
			// nothing to cancel
		} else if (countCancelable == 1) {
			DownloadManager.cancelAllDownloads(getContentResolver());
			Intent i = new Intent("tortanor.intent.action.DOWNLOAD_CANCEL_ALL");
			sendBroadcast(i);
		} else {
			String msg = getString(R.string.download_cancel_dlg_msg, countCancelable);
			new AlertDialog.Builder(getParent())
					.setTitle(R.string.download_cancel_dlg_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									DownloadManager.cancelAllDownloads(getContentResolver());
									Intent i = new Intent("tortanor.intent.action.DOWNLOAD_CANCEL_ALL");
									sendBroadcast(i);
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	private void promptClearList() {
		new AlertDialog.Builder(getParent())
				.setTitle(R.string.download_clear_dlg_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.download_clear_dlg_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// What is cleared depends on the tab selected when OK is pressed:
								// failed downloads on tab 0, successful ones on tab 1, and nothing
								// on any other tab.
								if (groupPosition == 0) {
									DownloadManager
											.clearAllDownloadFailed(getContentResolver());
								} else if (groupPosition == 1) {
									DownloadManager
											.clearAllDownloadSuccess(getContentResolver());
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void resumeDownload(long id) {
		DownloadManager.retryDownload(getContentResolver(), id);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_playback) {
			// If nothing is loaded in the player, the song list held by HomeActivity is handed
			// over before the playback screen opens.
			if (MusicUtils.getCurrentMusic() == null) {
				if (HomeActivity.songsList != null) {
					MusicUtils.setSongList(HomeActivity.songsList);
				}
			}
			Intent intent = new Intent(this, MediaPlaybackActivity.class);
			startActivity(intent);
		}

	}

	private void showDownloadFailedDialog(String title) {
		TortanorDialog.Builder builder = new TortanorDialog.Builder(getParent());
		builder.setTitle(title);
		// Item 0 retries the download; item 1 removes both the provider row and its file.
		String[] listString = new String[2];
		listString[0] = getString(R.string.download_retry);
		listString[1] = getString(R.string.delete);
		builder.setListItems(listString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				if (mDownloadAdapter.
						moveCursorToPackedChildPosition(mContextMenuPosition)) {
					long id = mDownloadCursor.getLong(mIdColumnId);
					if (index == 0) {
						resumeDownload(id);
					} else {
						DownloadManager.deleteFromDownloadsAndFile(getContentResolver(), id);
					}
				}
			}
		});
		builder.create().show();
	}

	private void showDownloadingDialog(String title) {
		TortanorDialog.Builder builder = new TortanorDialog.Builder(getParent());
		builder.setTitle(title);
		String[] listString = new String[1];
		listString[0] = getString(R.string.download_menu_cancel);
		builder.setListItems(listString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				if (mDownloadAdapter.
						moveCursorToPackedChildPosition(mContextMenuPosition)) {
					long id = mDownloadCursor.getLong(mIdColumnId);
					Uri uri = ContentUris
							.withAppendedId(Downloads.CONTENT_URI, id);
					// The link and file path are read before the row is deleted, because the
					// broadcast sent afterwards carries them and the row can no longer be queried
					// by then.
					String link = null;
					String filePath = null;
					Cursor c = getContentResolver().query(uri, new String[]{ "uri", "_data" },
							null, null, null);
					if (c != null) {
						if (c.getCount() > 0 && c.moveToFirst()) {
							link = c.getString(0);
							filePath = c.getString(1);
						}
						c.close();
					}
					DownloadManager.deleteFromDownloadsAndFile(getContentResolver(), id);
					Intent i = new Intent("tortanor.int.action.DOWNLOAD_CANCEL");
					i.putExtra("link", link);
					i.putExtra("file_path", filePath);
					Log.v(TAG, "cancel link = " + link);
					Log.v(TAG, "cancel paht = " + filePath);
					sendBroadcast(i);
				}
			}
		});
		// Stored in the field so that ChangeObserver can cancel it when the download finishes.
		tortanorDialog = builder.create();
		tortanorDialog.show();
	}

	private void showDownloadedDialog(String title, final int position) {
		TortanorDialog.Builder builder = new TortanorDialog.Builder(getParent());
		builder.setTitle(title);
		String[] listString = new String[2];
		listString[0] = getString(R.string.preview);
		listString[1] = getString(R.string.delete);
		builder.setListItems(listString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				if (mDownloadAdapter.
						moveCursorToPackedChildPosition(mContextMenuPosition)) {
					// Preview plays the position captured when the dialog opened. Delete goes
					// through clearFromDownloads, unlike the failed dialog, which uses
					// deleteFromDownloadsAndFile.
					if (index == 0) {
						playMusic(position);
					} else {
						long id = mDownloadCursor.getLong(mIdColumnId);
						DownloadManager.clearFromDownloads(getContentResolver(), id);
					}
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Watches a single download URI. On each change it queries that row's status again; once the
	 * status is success, it unregisters the page's current observer and closes the context menu
	 * and the downloading dialog.
	 */
	private class ChangeObserver extends ContentObserver {

		private final Uri mTrack;

		public ChangeObserver(Uri track) {
			// The no-argument Handler binds callbacks to the looper of the constructing thread,
			// which is the UI thread when the observer is created in onCreateContextMenu.
			super(new Handler());
			mTrack = track;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(mTrack,
						new String[] { "status" }, null, null, null);
				// Failed or still-running states leave the observer registered; only success ends
				// the watch.
				if (cursor.moveToFirst()
						&& Downloads.isStatusSuccess(cursor.getInt(0))) {
					getContentResolver().unregisterContentObserver(
							mContentObserver);
					// The UI work is posted through the list view so that it runs on that view's
					// thread.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							closeContextMenu();
							if (tortanorDialog != null
									&& tortanorDialog.isShowing()) {
								tortanorDialog.cancel();
							}
						}
					});
				}
			} catch (IllegalStateException ex) {
				Log.e("", "onChange", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	};
}
