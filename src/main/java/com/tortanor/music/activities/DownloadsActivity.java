/*
 * Lists the songs in the built-in downloads playlist, PlayList.ID_DOWNLOADS, and removes songs
 * from it, either several at once on a background thread or one at a time with a toast that
 * reports the result. The options menu is overridden to add nothing.
 */
package com.tortanor.music.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;

import java.util.List;

public class DownloadsActivity extends SongsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.downloads).toString());
	}

	@Override
	protected List<Song> LoadSongsSync() {
        TableManager dbManager = TableManager.getInstance();
        
        List<Song> songs = dbManager
				.queryLocalSongsByPlayListId(PlayList.ID_DOWNLOADS);
		return songs;
	}

	@Override
	protected void removeSelectedSongs() {
		selectedSongs = mSongAdapter.getCheckedList();
		if (selectedSongs != null && selectedSongs.size() > 0) {
			// Adapter rows are removed first so the list updates at once; the database deletes run
			// afterwards in the background, and failures are not reported.
			mSongAdapter.removeSelectedSongs(selectedSongs);
			final TableManager tableManager = TableManager.getInstance();
			final List<Song> removed = selectedSongs;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					for (int i = 0; i < removed.size(); i++) {
						tableManager.deleteOneLocalSongByPlaylistId(
								removed.get(i).getId(),
								PlayList.ID_DOWNLOADS);
					}
					return null;
				}

			};
			task.execute();
		}
	}

	/**
	 * Deletes on the calling thread; the row leaves the adapter only when the database reports
	 * success.
	 */
	protected void deleteSong(Song song) {
		boolean deleteSuccess = false;
		TableManager tableManager = TableManager.getInstance();
		deleteSuccess = tableManager.deleteOneLocalSongByPlaylistId(
				song.getId(), PlayList.ID_DOWNLOADS);
		if (deleteSuccess) {
			mSongAdapter.remove(song);
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG)
					.show();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Overrides the parent without calling it, so none of the parent's menu items are added.
		return true;
	}
}
