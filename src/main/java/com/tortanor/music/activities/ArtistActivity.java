/*
 * Shows the locally stored artists in a list and opens an artist's songs when a row is tapped.
 * LoadArtistTask queries TableManager off the main thread; while it runs only the progress bar is
 * visible, and afterwards either the empty-result text or the filled list is shown. A long-press
 * menu offers open or play all, play_mode_btn plays a random artist, and a receiver registered in
 * onCreate and unregistered in onDestroy reloads the list when the UpdateArtist action arrives.
 * mCurrentArtistList holds the last loaded list and is shared by the click, random-play and
 * context-menu code.
 */
package com.tortanor.music.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.adapters.ArtistAdapter;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.local.MenuBuilder;
import com.tortanor.music.local.MenuBuilder.ArtistOnClickListener;
import com.tortanor.music.model.Artists;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ArtistActivity extends LengthwaysChild implements OnClickListener,
		OnItemClickListener {

	/**
	 * The three states passed to setLoadingState; each one makes exactly one of the list, the
	 * empty message and the progress bar visible.
	 */
	private static final int STATE_LOAD_BEGIN = 0;
	private static final int STATE_NO_RESULT = 1;
	private static final int STATE_SUCCESS = 2;
	private ArtistAdapter mAdapter;
	private ListView mArtistList;
	private TextView mNoArtistResult;
	private ProgressBar mLoadingBar;
	/**
	 * Starts empty so the size check in onClick works before the first load finishes; fillData
	 * then replaces it with the task's result list.
	 */
	private List<Artists> mCurrentArtistList = new ArrayList<Artists>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist_list);
		// Views must be looked up before startLoadArtist, because the task's onPreExecute runs
		// inside execute() and calls setLoadingState on them at once.
		initContentView();
		startLoadArtist();
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		registerUpdateArtistListener();
	}

	private void initContentView() {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.artists));
		mArtistList = (ListView) findViewById(R.id.artist_list);
		mArtistList.setOnItemClickListener(this);
		mNoArtistResult = (TextView) findViewById(R.id.no_artist_result);
		mLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list's adapter is unwrapped through WidgetUtil.getActualAdapter before the cast, and
		// position is then used as an index into it.
		ArtistAdapter artistAdapter = (ArtistAdapter) WidgetUtil
				.getActualAdapter(parent.getAdapter());
		Artists artists = (Artists) artistAdapter.getItem(position);
		if (artists != null) {
			gotoSongList(artists);
		}
	}

	private void gotoSongList(Artists artists) {
		// ArtistSongsActivity reads the "Title" and "ArtistId" extras and finishes when ArtistId
		// is missing, so these keys must match its reads.
		Intent intent = new Intent(this, ArtistSongsActivity.class);
		intent.putExtra("Title", artists.getName());
		intent.putExtra("ArtistId", artists.getId());
		this.startActivityForParent(intent);
	}

	private void setLoadingState(int state) {
		if (state == STATE_LOAD_BEGIN) {
			mArtistList.setVisibility(View.GONE);
			mNoArtistResult.setVisibility(View.GONE);
			mLoadingBar.setVisibility(View.VISIBLE);
		} else if (state == STATE_NO_RESULT) {
			mArtistList.setVisibility(View.GONE);
			mNoArtistResult.setVisibility(View.VISIBLE);
			mLoadingBar.setVisibility(View.GONE);
		} else if (state == STATE_SUCCESS) {
			mArtistList.setVisibility(View.VISIBLE);
			mNoArtistResult.setVisibility(View.GONE);
			mLoadingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onCreate and again on each UpdateArtist broadcast; every run shows the progress
	 * bar first and then shows the result.
	 */
	private void startLoadArtist() {
		LoadArtistTask loadArtistTask = new LoadArtistTask();
		loadArtistTask.execute();
	}

	/**
	 * A new adapter is built on each load, and the context-menu listener is attached only once
	 * data exists.
	 */
	private void fillData(List<Artists> artistList) {
		mCurrentArtistList = artistList;
		mAdapter = new ArtistAdapter(this, artistList);
		mArtistList.setAdapter(mAdapter);
		mArtistList.setOnCreateContextMenuListener(mCreateContextMenuListener);
	}

	private class LoadArtistTask extends AsyncTask<Void, Void, List<Artists>> {

		@Override
		protected List<Artists> doInBackground(Void... params) {
			// Runs on a background thread; the returned list is passed to onPostExecute on the
			// main thread.
			TableManager tableManager = TableManager.getInstance();
			List<Artists> artistList = tableManager.queryLocalAllArtists();
			return artistList;
		}

		@Override
		protected void onPostExecute(List<Artists> result) {
			// A null result and an empty result both show the no-result text; fillData is skipped,
			// so mCurrentArtistList and the adapter keep what they held before.
			if (result == null || result.size() == 0) {
				setLoadingState(STATE_NO_RESULT);
				return;
			}
			fillData(result);
			setLoadingState(STATE_SUCCESS);
		}

		@Override
		protected void onPreExecute() {
			setLoadingState(STATE_LOAD_BEGIN);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.play_mode_btn) {
			if (mCurrentArtistList.size() > 0) {
				Random rand = new Random();
				// nextInt(n) returns 0 to n-1; with 5 artists the position is 0 to 4.
				int position = rand.nextInt(mCurrentArtistList.size());
				if (position >= 0 && position < mCurrentArtistList.size()) {
					Artists artists = mCurrentArtistList.get(position);
					// Plays that artist's songs and highlights its row before the playback screen
					// opens.
					PlaySongsByArtist(position, artists);
					Intent intent = new Intent(this, MediaPlaybackActivity.class);
					startActivity(intent);
				}
			}
		}else if(v.getId() == R.id.btn_playback){
			// If nothing is current yet, HomeActivity's static song list is handed to MusicUtils
			// so the playback screen has content; otherwise the current queue is kept.
			if(MusicUtils.getCurrentMusic() == null && HomeActivity.songsList != null){
				MusicUtils.setSongList(HomeActivity.songsList);
			}
			Intent intent = new Intent(this, MediaPlaybackActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Queries the artist's songs on the calling thread, sets random play mode with a null
	 * argument, then plays from index 0. Position is used only to mark the row as selected in the
	 * adapter.
	 */
	private void PlaySongsByArtist(int position, Artists artists) {
		TableManager tableManager = TableManager.getInstance();
		List<Song> songList = tableManager.queryLocalSongsByArtistId(artists
				.getId());
		MusicUtils.setPlayModeRandom(null);
		MusicUtils.playAll(this, songList, 0);
		if (mAdapter != null) {
			mAdapter.setSelectedAt(position, true);
		}
	}

	private final OnCreateContextMenuListener mCreateContextMenuListener = new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) menuInfo;
			// adapterInfo.position indexes mCurrentArtistList directly; this matches the rows
			// because fillData gave the adapter the same list.
			Artists artists = mCurrentArtistList.get(adapterInfo.position);
			if (artists != null) {
				// ArtistOnClick keeps the row index so that play all can highlight the same row.
				MenuBuilder.buildArtistContextMenu(getLengthwaysParent(),
						artists, new ArtistOnClick(adapterInfo.position));
			}
		}
	};

	private final class ArtistOnClick implements ArtistOnClickListener {

		/**
		 * Row index at the time the menu was opened, later passed to setSelectedAt.
		 */
		private final int mArtistIndex;

		private ArtistOnClick(int index) {
			mArtistIndex = index;
		}

		@Override
		public void onClick(int which, Artists artists, boolean isFavorite) {
			// Only open and play-all are handled; any other menu index does nothing here.
			if (which == MenuBuilder.MENU_INDEX_OPEN) {
				gotoSongList(artists);
			} else if (which == MenuBuilder.MENU_INDEX_PLAY_ALL) {
				PlaySongsByArtist(mArtistIndex, artists);
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUpdateArtistListener();
	}

	private void registerUpdateArtistListener() {
		IntentFilter intentFilter = new IntentFilter();
		// The same action string is checked again in onReceive, so the two must be changed
		// together.
		intentFilter.addAction("com.tortanor.Intent.Action.UpdateArtist");
		registerReceiver(mArtistListener, intentFilter);
	}

	private void unregisterUpdateArtistListener() {
		unregisterReceiver(mArtistListener);
	}

	private final BroadcastReceiver mArtistListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tortanor.Intent.Action.UpdateArtist".equals(action)) {
				startLoadArtist();
			}
		}
	};
}
