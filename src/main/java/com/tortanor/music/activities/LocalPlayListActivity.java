/*
 * Shows one of three built-in local playlists (favorites, recently played, most played), chosen by
 * a tab bar, and lets the user remove songs and sync the shown list with a signed-in account. A
 * tab change swaps mCurrentPlayList and calls startLoadSongs, and LoadSongsSync reads that
 * playlist's songs from TableManager. mCurrentPlayList is therefore the shared state that every
 * load, removal and sync acts on. Backup and restore start from a sync dialog, check network and
 * sign-in, then hand the work to UserServiceProvider, whose listeners drive one shared progress
 * dialog and the result messages.
 */
package com.tortanor.music.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.tortanor.music.view.TabController;

import java.util.List;

public class LocalPlayListActivity extends SongsActivity{
	private static final String TAG = LocalPlayListActivity.class.getSimpleName(); 
	
	/**
	 * The playlist currently shown; it is never null after onCreate, since every later assignment
	 * comes from a playlist query.
	 */
	private PlayList mCurrentPlayList;
	private TabController mTabController;
	/**
	 * Shared by the backup and restore listeners; each onTaskBegin replaces it with a new dialog.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Tab positions are 0, 2 and 4; any other index reaching setCurrentIndex falls to its default
	 * branch.
	 */
	private static final int INDEX_MY_FAVORITES = 0;
	private static final int INDEX_RECENTLY_PLAY = 2;
	private static final int INDEX_MOST_PLAY = 4;
	private static final int MENU_SYNC_INDEX = 3;
	
	/**
	 * mCurrentPlayList is set before super.onCreate so it is already non-null when later code
	 * reads its id. If selecting tab 0 fires the listener, setCurrentIndex returns early because
	 * favorites is already loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 100 = favorites, 200 = recently played, 300 = most played
		mCurrentPlayList = TableManager.getInstance().queryPlaylistById(
				PlayList.ID_FAVORITES);
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.playlist));
		mTabController = (TabController) findViewById(R.id.tab_controller);
		mTabController.setVisibility(View.VISIBLE);
		mTabController.setOnTabChangeListener(mTabChangeListener);
		mTabController.setSelectedIndex(INDEX_MY_FAVORITES);
	}
	
	private final TabController.OnTabChangeListener mTabChangeListener = new TabController.OnTabChangeListener() {
    	@Override
    	public void onSelectedTabIndexChanged(int newIndex, int oldIndex) {
    		Log.v(TAG, "onSelectedTabIndexChanged newIndex = " + newIndex
    					+ " oldIndex = " + oldIndex);
    		setCurrentIndex(newIndex);
    	}
    };
    
	/**
	 * Edit mode is reset on every call, including the early returns, so a tap on the already-shown
	 * tab still closes the edit layout. A reload happens only when the playlist actually changes.
	 * For example, on favorites, index 2 queries ID_RECENT_PLAY and reloads, while index 0 returns
	 * without a query.
	 */
	private void setCurrentIndex(int index) {
		editLayout.setVisibility(View.GONE);
		mEditButton.setText(getText(R.string.edit));
		editEnable = false;
		
		TableManager tableManager = TableManager.getInstance();
		long currentPlayListId = mCurrentPlayList.getId();
		switch (index) {
		case INDEX_MY_FAVORITES:
			Log.d(TAG, "selected index = INDEX_MY_FAVORITES");
			if (currentPlayListId != PlayList.ID_FAVORITES) {
				mCurrentPlayList = tableManager.queryPlaylistById(PlayList.ID_FAVORITES);
			} else {
				return;
			}
			break;
		case INDEX_RECENTLY_PLAY:
			Log.d(TAG, "selected index = INDEX_RECENTLY_PLAY");
			if (currentPlayListId != PlayList.ID_RECENT_PLAY) {
				mCurrentPlayList = tableManager.queryPlaylistById(PlayList.ID_RECENT_PLAY);
			} else {
				return;
			}
			break;
		case INDEX_MOST_PLAY:
			Log.d(TAG, "selected index = INDEX_MOST_PLAY");
			if (currentPlayListId != PlayList.ID_MOST_PLAY) {
				mCurrentPlayList = tableManager.queryPlaylistById(PlayList.ID_MOST_PLAY);
			} else {
				return;
			}
			break;
		default:
			return;
		}
		startLoadSongs();
	}
	
	
	/**
	 * Reads whichever playlist mCurrentPlayList holds at call time, so switching the field before
	 * startLoadSongs is what makes the new tab's songs appear.
	 */
	@Override
	protected List<Song> LoadSongsSync(){
		TableManager tableManager = TableManager.getInstance();
		return tableManager.queryLocalSongsByPlayListId(mCurrentPlayList.getId());
	}
	
	/**
	 * Only the favorites list changes in place: a song that became a favorite is added and one
	 * that stopped is removed. The recent and most-played lists are left as shown.
	 */
	@Override
	protected void updateFavorite(Song currentSong){
		super.updateFavorite(currentSong);
		if(mSongAdapter != null){
			Log.v(TAG, "updateFavorite" + currentSong.isFavorites()); 
			if(mCurrentPlayList.getId() == PlayList.ID_FAVORITES){
				if(currentSong.isFavorites()){
					mSongAdapter.addItem(currentSong);
				}else{
					mSongAdapter.deleteItem(currentSong);
				}
				mSongAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The adapter is updated at once on the UI thread, and the database rows are deleted
	 * afterwards on a background task. A null or empty checked list does nothing.
	 */
	@Override
	protected void removeSelectedSongs() {
		selectedSongs = mSongAdapter.getCheckedList();
		if(selectedSongs != null 
				&& selectedSongs.size() > 0){
			mSongAdapter.removeSelectedSongs(selectedSongs);
			final TableManager tableManager = TableManager.getInstance();
			// The list and playlist id are captured as finals, so a tab switch made while the task
			// runs cannot redirect the deletions to another playlist.
			final List<Song> removed = selectedSongs;
			final long playListId = mCurrentPlayList.getId();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					for(int i=0; i<removed.size(); i++){
						tableManager.removeSongFromPlaylist(removed.get(i).getId(), playListId);
					}
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Runs the database removal on the calling thread. The adapter drops the song only when the
	 * removal reports success, so a failed delete keeps the row visible.
	 */
	@Override
	protected void deleteSong(Song song) {
		TableManager tableManager = TableManager.getInstance();
		boolean success = tableManager.removeSongFromPlaylist(song.getId(), mCurrentPlayList.getId());
		if (success) {
			mSongAdapter.remove(song);
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The superclass menu is built first so the INDEX_SCAN item exists before it is hidden here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SYNC_INDEX, 0, "Sync songs").setIcon(
				R.drawable.menu_sync);
		menu.findItem(INDEX_SCAN).setVisible(false);
		return true;
	}

	/**
	 * The sync item opens its dialog and still falls through to the superclass handler, which also
	 * sees every other item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SYNC_INDEX:
			showDialogSyncSongs();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showDialogSyncSongs() {
		DialogFactory.buildDialogSyncSongs(getLengthwaysParent(),
				new DialogFactory.SyncSongOnClickListener() {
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
	
	
	/**
	 * Backup failure codes 8011, 8010 and 8013 each map to their own message. Any other code, or a
	 * null result, fails without a message.
	 */
	private final TaskListener<BackupResult> mBackupListener = new TaskListener<BackupResult>() {
		public void onTaskBegin() {
			mProgressDialog = new ProgressDialog(getLengthwaysParent());
			mProgressDialog.setMessage(getText(R.string.backuping));
			mProgressDialog.show();
		}

		public void onTaskCancel() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		public void onTaskComplete(boolean success, BackupResult result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Log.d("TAG", "backup complete");
			if (success) {
				Toast.makeText(LocalPlayListActivity.this,
						R.string.backup_success, Toast.LENGTH_LONG).show();
			} else {
				if (result != null) {
					if (result.getResultCode() == 8011) {
						Toast.makeText(LocalPlayListActivity.this,
								R.string.user_not_login_in, Toast.LENGTH_LONG)
								.show();
					} else if (result.getResultCode() == 8010) {
						Toast.makeText(LocalPlayListActivity.this,
								R.string.no_such_user, Toast.LENGTH_LONG).show();
					} else if (result.getResultCode() == 8013) {
						Toast.makeText(LocalPlayListActivity.this,
								R.string.server_error, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	};
	
	/**
	 * On success the restored songs replace the list through fillData, and on failure only a
	 * message is shown.
	 */
	private final TaskListener<List<Song>> mRestoreListener = new TaskListener<List<Song>>() {
		public void onTaskBegin() {
			mProgressDialog = new ProgressDialog(getLengthwaysParent());
			mProgressDialog.setMessage(getText(R.string.restoring));
			mProgressDialog.show();
		}

		public void onTaskCancel() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		public void onTaskComplete(boolean success, List<Song> result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (success) {
				fillData(result);
			} else {
				Toast.makeText(LocalPlayListActivity.this, R.string.restore_fail, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Needs network, a successful sign-in and at least one loaded song, checked in that order.
	 * Without network nothing happens here. Without sign-in the account screen opens. The listener
	 * is registered before backupPlayList so the completion callback reaches mBackupListener.
	 */
	private void Backup() {
		TaplerCredentialManager credentialManager = TaplerCredentialManager.getInstance();
		boolean  isAvailable = checkNetwork(getLengthwaysParent());
		if(isAvailable){
			if (credentialManager.isSigninSuccess()) {
				if (songs.size() > 0) {
					UserServiceProvider serviceProvider = UserServiceProvider.getInstance(this);
					serviceProvider.setBackupPlaylistListener(mBackupListener);
					serviceProvider.backupPlayList(mCurrentPlayList, songs);
				} else {
					Toast.makeText(this, R.string.no_songs_to_backup, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent signIntent = new Intent(this, SwitchAccountActivity.class);
				startActivity(signIntent);
				Toast.makeText(this, R.string.signin_to_backup, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A backup id of zero or less means the playlist has no server copy id, so the restore is
	 * looked up by the user's id and the playlist title. Otherwise it uses the stored backup id.
	 * Both paths register mRestoreListener before starting the request.
	 */
	private void Restore() {
		TaplerCredentialManager credentialManager = TaplerCredentialManager.getInstance();
		boolean isAvailable = checkNetwork(getLengthwaysParent());
		if(isAvailable){
			if (credentialManager.isSigninSuccess()) {
				long id =  mCurrentPlayList.getBackupId();
				if (id<=0) {
					UserServiceProvider serviceProvider = UserServiceProvider.getInstance(this);
					serviceProvider.setRestoreSongByTitleListener(mRestoreListener);
					TaplerOwner currentUser = credentialManager.getCurrentUser();
					serviceProvider.restoreSongsFromPlayListByTitle(currentUser.getUserId(), mCurrentPlayList.getTitle());
				} else {
					UserServiceProvider serviceProvider = UserServiceProvider.getInstance(this);
					serviceProvider.setRestoreSongsByIdListener(mRestoreListener);
					TaplerOwner currentUser = credentialManager.getCurrentUser();
					serviceProvider.restoreSongsFromPlayListById(currentUser.getUserId(), mCurrentPlayList.getBackupId());
				}
			} else {
				Intent signIntent = new Intent(this, SwitchAccountActivity.class);
				startActivity(signIntent);
				Toast.makeText(this, R.string.signin_to_restore, Toast.LENGTH_LONG).show();
			}
		}
	}
}
