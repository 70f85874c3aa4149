/*
 * Gives screens both asynchronous and blocking access to playlist backup and restore, and mirrors
 * server results into the local database. Each async method runs its matching Sync method in an
 * AsyncTask. It reports to the single listener set for that operation: onTaskBegin before the
 * work, then onTaskComplete with a success flag and the result. The Sync methods go through
 * UserServiceManager, which must already be initialised, and through TableManager. A successful
 * backup records its backup id on the playlist row, and a non-empty song restore replaces the
 * songs of the matching local playlist.
 */
package com.tortanor.music.service.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.model.TaplerOwner;
import com.tortanor.music.model.BackupResult;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;

import java.util.List;

public class UserServiceProvider {
	
	/**
	 * Created lazily under a class lock; the context passed on the first call is the one kept, and
	 * later contexts are ignored.
	 */
	public static final UserServiceProvider getInstance(Context aContext) {
		if(sInstance==null) {
			synchronized (UserServiceProvider.class) {
				if(sInstance==null) {
					sInstance = new UserServiceProvider(aContext);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Each operation has one listener slot. Setting another replaces it, and the field is read
	 * when the task's callbacks run, not when the task starts.
	 */
	public void setRestorePlaylistListener(TaskListener<List<PlayList>> aListener) {
		this.mRestorePlaylistListener = aListener;
	}
	
	public void setBackupPlaylistListener(TaskListener<BackupResult> aListener) {
		this.mBackupPlaylistListener = aListener;
	}
	
	public void setRestoreSongsByIdListener(TaskListener<List<Song>> aListener) {
		this.mRestoreSongsByIdListener = aListener;
	}
	
	public void setRestoreSongByTitleListener(TaskListener<List<Song>> aListener) {
		this.mRestoreSongByTitleListener = aListener;
	}
	
	/**
	 * Runs on the calling thread and blocks until the manager answers from its cache or its
	 * client; the async form calls it from doInBackground.
	 */
	public List<PlayList> restorePlayListSync(String userId) {
		UserServiceManager mgr = UserServiceManager.getInstance();
		List<PlayList> result = mgr.restorePlayList(userId);
		return result;
	}

	public void restorePlayList(final String userId) {
		AsyncTask<Void, Void, List<PlayList>> task = new AsyncTask<Void, Void, List<PlayList>>() {
			@Override
			protected void onPreExecute() {
				if(mRestorePlaylistListener!=null) {
					mRestorePlaylistListener.onTaskBegin();
				}
				super.onPreExecute();
			}
			
			@Override
			protected List<PlayList> doInBackground(Void... args) {
				// Runs on AsyncTask's worker thread, so no listener is called from here.
				List<PlayList> result = UserServiceProvider.this.restorePlayListSync(userId);
				return result;
			}
			
			@Override
			protected void onPostExecute(List<PlayList> result) {
				if(mRestorePlaylistListener!=null) {
					// Success means a non-empty list; an empty or null result is reported as
					// failure, with that same result passed along.
					if(result!=null && result.size()>0) {
						mRestorePlaylistListener.onTaskComplete(true, result);
					} else {
						mRestorePlaylistListener.onTaskComplete(false, result);
					}
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}
	
	public BackupResult backupPlayListSync(String userId, PlayList playList,
			List<Song> songList) {
		BackupResult result = null;
		
		UserServiceManager mgr = UserServiceManager.getInstance();
		result = mgr.backupPlayList(userId, playList, songList);

		// Only a successful result is written back. The passed playList object itself gets the new
		// backup id, so the caller sees the change.
		if(result!=null && result.isSuccess()){
			TableManager manager = TableManager.getInstance();
			
			//update playlist backup info
			playList.setBackupId(result.getBackupId());
			manager.updateTablePlaylist(playList);
			
		}
		
		return result;
	}
	
	/**
	 * Finds the current user through the credential manager; with no user signed in, nothing runs
	 * and no listener is called.
	 */
	public void backupPlayList(PlayList playList,
			List<Song> songList) {
		TaplerCredentialManager taplerCredMg = TaplerCredentialManager.getInstance();
		TaplerOwner user = taplerCredMg.getCurrentUser();
		if(user!=null) {
			String userId = user.getUserId();
			backupPlayList(userId, playList, songList);
		}
	}
	
	public void backupPlayList(final String userId, final PlayList playList,
			final List<Song> songList) {
		AsyncTask<Void, Void, BackupResult > task = new AsyncTask<Void, Void, BackupResult>() {
			@Override
			protected void onPreExecute() {
				if(mBackupPlaylistListener!=null) {
					mBackupPlaylistListener.onTaskBegin();
				}
			}
			
			@Override
			protected BackupResult doInBackground(Void...params) {
				BackupResult result = UserServiceProvider.this.backupPlayListSync(userId, playList, songList);
				return result;
			}
			
			@Override
			protected void onPostExecute(BackupResult result) {
				if(mBackupPlaylistListener!=null) {
					// Success here is the result's own flag, unlike the restores, which judge by
					// list size.
					mBackupPlaylistListener.onTaskComplete(result!=null && result.isSuccess(), result);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * The local playlist is found by backup id. Its songs are replaced only when the server
	 * returned songs; after a null or empty list it keeps them.
	 */
	public List<Song> restoreSongsFromPlayListByIdSync(String userId,
			Long backupId) {
		UserServiceManager mgr = UserServiceManager.getInstance();
		List<Song> songList = mgr.restoreSongsFromPlayListById(userId, backupId);
		
		TableManager manager = TableManager.getInstance();
		PlayList playList = manager.queryTablePlaylistByBackupId(backupId);
		if(playList!=null&&songList!=null&&songList.size()>0){
			
			//clean the songs of the destination playList
			manager.deleteSongsBelongByPlaylistId(playList.getId());
			if(songList!=null&&songList.size()>0){
				int size = songList.size();
				for(int i=0;i<size;i++){
					Song song = songList.get(i);
					updateSongInfoToDb(song, playList.getId());
				}
			}
		}
		
		return songList;
	}
	
	/**
	 * Decides by song id whether the song row already exists, then updates or inserts it, passing
	 * the playlist id along in both cases.
	 */
	private void updateSongInfoToDb(Song song,long playlistId){
		TableManager manager = TableManager.getInstance();
		long songId = song.getId();
		boolean isExisted = manager.isSongExistById(songId);
		if(isExisted) {
			//update song info 
			manager.updateLocalSongAndToPlaylist(song, playlistId);
		} else {
			//save song info into database
			manager.insertLocalSongAndToPlaylist(song, playlistId);
		}
	}

	public void restoreSongsFromPlayListById(final String userId,
			final Long backupId) {
		AsyncTask<Void, Void, List<Song>> task = new AsyncTask<Void, Void, List<Song>>() {
			@Override
			protected void onPreExecute() {
				if(mRestoreSongsByIdListener!=null) {
					mRestoreSongsByIdListener.onTaskBegin();
				}
				super.onPreExecute();
			}
			
			@Override
			protected List<Song> doInBackground(Void... args) {
				List<Song> result = UserServiceProvider.this.restoreSongsFromPlayListByIdSync(userId, backupId);
				return result;
			}
			
			@Override
			protected void onPostExecute(List<Song> result) {
				if(mRestoreSongsByIdListener!=null) {
					if(result!=null && result.size()>0) {
						mRestoreSongsByIdListener.onTaskComplete(true, result);
					} else {
						mRestoreSongsByIdListener.onTaskComplete(false, result);
					}
				}
			}
		};
		task.execute();
	}

	public List<Song> restoreSongsFromPlayListByTitleSync(String userId,
			String playlistTitle) {
		UserServiceManager mgr = UserServiceManager.getInstance();
		List<Song> songList = mgr.restoreSongsFromPlayListByTitle(userId, playlistTitle);
		
		TableManager manager = TableManager.getInstance();
		// The local playlist is matched by title alone. If no local playlist has that title, or
		// the server list is empty, the database is left as it is.
		PlayList playList = manager.queryPlaylistByTitle(playlistTitle);
		if(playList!=null&&songList!=null&&songList.size()>0){
			
			//clean the songs of the destination playList
			manager.deleteSongsBelongByPlaylistId(playList.getId());
			if(songList!=null&&songList.size()>0){
				int size = songList.size();
				for(int i=0;i<size;i++){
					Song song = songList.get(i);
					updateSongInfoToDb(song, playList.getId());
					
				}
			}
		}
		return songList;
	}
	
	public void restoreSongsFromPlayListByTitle(
			final String userId, final String playlistTitle) {
		AsyncTask<Void, Void, List<Song>> task = new AsyncTask<Void, Void, List<Song>>() {
			@Override
			protected void onPreExecute() {
				if(mRestoreSongByTitleListener!=null) {
					mRestoreSongByTitleListener.onTaskBegin();
				}
			}
			
			@Override
			protected List<Song> doInBackground(Void ... args) {
				List<Song> result = UserServiceProvider.this.restoreSongsFromPlayListByTitleSync(userId, playlistTitle);
				return result;
			}
			
			@Override
			protected void onPostExecute(List<Song> result) {
				if(mRestoreSongByTitleListener!=null) {
					if(result!=null && result.size()>0) {
						mRestoreSongByTitleListener.onTaskComplete(true, result);
					} else {
						mRestoreSongByTitleListener.onTaskComplete(false, result);
					}
				}
			}
		};
		task.execute();
	}
	
	
	/**
	 * Private so that instances come only through getInstance.
	 */
	private UserServiceProvider(Context aContext) {
		this.mContext = aContext;
	}
	
	private final Context mContext;
	private TaskListener<List<Song>> mRestoreSongsByIdListener;
	private TaskListener<List<Song>> mRestoreSongByTitleListener;
	private TaskListener<BackupResult> mBackupPlaylistListener;
	private TaskListener<List<PlayList>> mRestorePlaylistListener;
	private static UserServiceProvider sInstance;
	
}
