/*
 * Shows the songs of one playlist and lets the user remove them or sync the playlist with a remote
 * account. The playlist id, backup id and title come from the launching intent, and songs load
 * through LoadSongsSync from TableManager. Removing songs updates the adapter at once and deletes
 * the database rows afterwards. A "Sync songs" menu item opens a dialog whose backup and restore
 * choices both need a network and a signed-in account; when the user is not signed in,
 * SwitchAccountActivity opens instead. The two TaskListener fields share mProgressDialog around
 * the remote calls, and a successful restore refills the list.
 */
package com.tortanor.music.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.mobosquare.activities.SwitchAccountActivity;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.model.TaplerOwner;
import com.tortanor.music.model.BackupResult;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.service.manager.UserServiceProvider;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.DialogFactory;

import java.util.List;

public class CustomListSongsActivity extends SongsActivity {

	private ProgressDialog mProgressDialog;
	private String mTitle;
	/**
	 * -1 when the intent has no PlaylistId extra; every query and delete in this class uses this
	 * id.
	 */
	private long mPlayListId;
	/**
	 * 0 when the extra is absent; Restore treats any value above 0 as a backup id and otherwise
	 * restores by the playlist title.
	 */
	private long mPlayListBackupId;
	/**
	 * Item id of the sync entry, checked in onOptionsItemSelected.
	 */
	private static final int MENU_SYNC_INDEX = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fields are filled before super.onCreate runs, so they are already set during the
		// parent's creation.
		mTitle = getIntent().getStringExtra("Title");
		mPlayListId = getIntent().getLongExtra("PlaylistId", -1);
		mPlayListBackupId = getIntent().getLongExtra("PlaylistBackupId", 0);
		super.onCreate(savedInstanceState);
		setTitle(mTitle);
	}

	@Override
	protected long getPlaylistId() {
		return mPlayListId;
	}

	@Override
	protected List<Song> LoadSongsSync() {
		TableManager tableManager = TableManager.getInstance();
		List<Song> songs = tableManager
				.queryLocalSongsByPlayListId(mPlayListId);
		return songs;
	}

	@Override
	protected void removeSelectedSongs() {
		// Adapter rows are removed first so the list updates at once; the database deletes follow
		// on a background thread, and their results are not checked.
		selectedSongs = mSongAdapter.getCheckedList();
		if (selectedSongs != null && selectedSongs.size() > 0) {
			mSongAdapter.removeSelectedSongs(selectedSongs);
			final TableManager tableManager = TableManager.getInstance();
			// A final local is captured by the task, because selectedSongs is a field that a later
			// call may reassign.
			final List<Song> removed = selectedSongs;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					for (int i = 0; i < removed.size(); i++) {
						// One call per song, each passing that song's id together with
						// mPlayListId.
						tableManager.deleteOneLocalSongByPlaylistId(
								removed.get(i).getId(), mPlayListId);
					}
					return null;
				}

			};
			task.execute();
		}
	}

	/**
	 * Deletes on the calling thread, removes the row from the adapter only when the database
	 * reports success, and shows a toast with the outcome.
	 */
	protected void deleteSong(Song song) {
		boolean deleteSuccess = false;
		TableManager tableManager = TableManager.getInstance();
		deleteSuccess = tableManager.deleteOneLocalSongByPlaylistId(song.getId(), mPlayListId);
		if (deleteSuccess) {
			mSongAdapter.remove(song);
			Toast.makeText(this, R.string.delete_success,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The parent's items are added first so that findItem(INDEX_SCAN) can find the scan item
		// and hide it; without them findItem would return null.
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(0, MENU_SYNC_INDEX, 0, "Sync songs");
		item.setIcon(R.drawable.menu_sync);
		MenuItem scanItem = menu.findItem(INDEX_SCAN);
		scanItem.setVisible(false);
		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SYNC_INDEX:
			showDialogSyncSongs();
			break;
		default:
			break;
		}
		// The sync case still reaches the parent handler, so the parent sees every selected item.
		return super.onOptionsItemSelected(item);
	}
	
	private void showDialogSyncSongs(){
		// The dialog's restore and backup buttons map to Restore and Backup.
		DialogFactory.buildDialogSyncSongs(getLengthwaysParent(), new DialogFactory.SyncSongOnClickListener() {
			
			@Override
			public void onRestoreClick() {
				Restore();
			}
			
			@Override
			public void onBackupClick() {
				Backup();
			}
		}).show();
	}
	
	private void Backup(){
		TaplerCredentialManager manager = TaplerCredentialManager.getInstance();
		// When checkNetwork returns false, the method ends without doing anything more.
		boolean isNetworkAvailable = checkNetwork(getLengthwaysParent());
		if (isNetworkAvailable) {
			if (manager.isSigninSuccess()) {
				// songs is the list held by the parent; a backup needs at least one song, which is
				// sent with the playlist row read by mPlayListId.
				if (songs.size() > 0) {
					TableManager tableManager = TableManager.getInstance();
					PlayList playlist = tableManager.queryPlaylistById(mPlayListId);
					UserServiceProvider provider = UserServiceProvider.getInstance(this);
					// The listener is set before the call, so the progress dialog and result
					// toasts belong to this request.
					provider.setBackupPlaylistListener(mBackupListener);
					provider.backupPlayList(playlist, songs);
				} else {
					Toast.makeText(this, R.string.no_songs_to_backup, Toast.LENGTH_LONG).show();
				}
			} else {
				// When the user is not signed in, the account screen opens with a hint; the backup
				// is not retried afterwards.
				Intent signinIntent = new Intent(this, SwitchAccountActivity.class);
				startActivity(signinIntent);
				Toast.makeText(this, R.string.signin_to_backup, Toast.LENGTH_LONG).show();
			}
		}
	}

	private final TaskListener<BackupResult> mBackupListener = new TaskListener<BackupResult>() {

		@Override
		public void onTaskBegin() {
			// mProgressDialog is shared with the restore listener; each begin creates a new
			// dialog, and complete or cancel dismisses it only if it is still showing.
			mProgressDialog = new ProgressDialog(getLengthwaysParent());
			mProgressDialog.setMessage(getText(R.string.backuping));
			mProgressDialog.show();
		}

		@Override
		public void onTaskComplete(boolean success, BackupResult data) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Log.d("TAG", "backup complete");
			if (success) {
				Toast.makeText(CustomListSongsActivity.this,
						R.string.backup_success, Toast.LENGTH_LONG).show();
			} else {
				if (data != null) {
					// Only these three result codes show a message; any other code, or a null
					// result, ends silently after the dialog closes.
					if (data.getResultCode() == 8011) {
						Toast.makeText(CustomListSongsActivity.this,
								R.string.user_not_login_in, Toast.LENGTH_LONG)
								.show();
					} else if (data.getResultCode() == 8010) {
						Toast.makeText(CustomListSongsActivity.this,
								R.string.no_such_user, Toast.LENGTH_LONG)
								.show();
					} else if (data.getResultCode() == 8013) {
						Toast.makeText(CustomListSongsActivity.this,
								R.string.server_error, Toast.LENGTH_LONG)
								.show();
					}
				}

			}
		}

		@Override
		public void onTaskCancel() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};
	
	private void Restore() {		
		TaplerCredentialManager manager = TaplerCredentialManager.getInstance();
		boolean isNetworkAvailable = checkNetwork(getLengthwaysParent());
		if (isNetworkAvailable) {
			if (manager.isSigninSuccess()) {
				// A positive backup id restores by id; 0 or a negative value falls back to mTitle,
				// which is null if the intent had no Title extra.
				if (mPlayListBackupId > 0) {
					UserServiceProvider provider = UserServiceProvider.getInstance(this);
					provider.setRestoreSongsByIdListener(mRestoreListener);
					TaplerOwner user = manager.getCurrentUser();
					provider.restoreSongsFromPlayListById(user.getUserId(), mPlayListBackupId);
				}else{
					UserServiceProvider provider = UserServiceProvider.getInstance(this);
					provider.setRestoreSongByTitleListener(mRestoreListener);
					TaplerOwner user = manager.getCurrentUser();
					provider.restoreSongsFromPlayListByTitle(user.getUserId(), mTitle);
				}

			} else {
				Intent signinIntent = new Intent(this, SwitchAccountActivity.class);
				startActivity(signinIntent);
				Toast.makeText(this, R.string.signin_to_restore,Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private final TaskListener<List<Song>> mRestoreListener = new TaskListener<List<Song>>() {

		@Override
		public void onTaskBegin() {
			mProgressDialog = new ProgressDialog(getLengthwaysParent());
			mProgressDialog.setMessage(getText(R.string.restoring));
			mProgressDialog.show();
		}

		@Override
		public void onTaskComplete(boolean success, List<Song> songList) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (success) {
				// On success the restored songs replace the list through fillData; on failure a
				// toast is shown and the list is left as it was.
				fillData(songList);
				
			} else {
				Toast.makeText(CustomListSongsActivity.this,
						R.string.restore_fail, Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onTaskCancel() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

		}

	};
}
