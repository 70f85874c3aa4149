package com.tortanor.music.activities;

import android.os.Bundle;
import android.view.Menu;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.Song;

import java.util.List;

/**
 * Songs of one artist, chosen by the ArtistId extra.
 */
public class ArtistSongsActivity extends SongsActivity {

	private long mArtistId = -1;
	private String mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mArtistId = getIntent().getLongExtra("ArtistId", -1);
		mTitle = getIntent().getStringExtra("Title");
		// -1 is the default when no ArtistId extra was passed. In that case the activity finishes,
		// after super.onCreate, which the platform requires.
		super.onCreate(savedInstanceState);
		if(mArtistId == -1){
			finish();
		}else{
			setTitle(mTitle);
		}
	}
	
	@Override
	protected List<Song> LoadSongsSync() {
		TableManager tableManager = TableManager.getInstance();
		List<Song> songs = tableManager
				.queryLocalSongsByArtistId(mArtistId);
		return songs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
