/*
 * Lists online songs with play and download controls, and can page in more songs from a server
 * playlist. A row tap goes through handleClickEvent to either toggle the current song or start a
 * PlayTask, and a download button tap goes through the shared click listener to a DownloadTask.
 * Both tasks fetch the link off the UI thread behind a progress dialog, set the song's state and
 * redraw. When a server song has no link, both paths open a keyword search screen instead. Play
 * and download state live on the Song objects and can be refreshed by link from outside.
 */
package com.tortanor.music.adapters;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.OnlineTabActivity;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.download.DownloadManager;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.util.ImageManager;
import com.tortanor.music.view.AutoLoadAdapter;
import com.tortanor.music.view.OnlineSongItem;

import java.util.List;

public class OnlineSongPageAdapter extends AutoLoadAdapter<Song> {
	private static final String TAG = OnlineSongPageAdapter.class.getSimpleName();

	private final LengthwaysChild mLengthwaysChild;
	private final boolean mLoadFromServer;
	private final long mPlayListId;
	/**
	 * Only the latest dialog is tracked; showProgressDialog overwrites this reference each time.
	 */
	private ProgressDialog mDialog;
	/**
	 * Song reported as playing; getView copies its play state onto the matching row.
	 */
	private Song playingSong;
	/**
	 * Position of the row last started by PlayTask, or -1 before any play; handleClickEvent
	 * compares taps against it.
	 */
	private int mCurrentPlayingPos = -1;
	/**
	 * Download buttons are shown only while this is true. Setting it does not redraw by itself.
	 */
	private boolean isSearch = false;
	/**
	 * Reads the row position from the button tag set in getView. Only the not-started and failed
	 * states act. For a failed download the old record and file are removed first, so the new
	 * download starts fresh. Other states, such as ongoing, are ignored.
	 */
	private View.OnClickListener downloadButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			Song song = getItem(pos);
			int state = song.getDownloadState();

			switch (state) {
			case Song.DOWNLOAD_NOT_START: // not downloaded
				handleDownloadTask(song);
				break;
			case Song.DOWNLOAD_FAILED: // download failed
				deleteDownloadFailed(song);
				handleDownloadTask(song);
				break;
			}
		}
	};

	public OnlineSongPageAdapter(LengthwaysChild aLengthwaysChild, List<Song> list, long playListId,
			boolean loadFromServer) {
		super(aLengthwaysChild, ImageManager.getInstance(), list);
		mLengthwaysChild = aLengthwaysChild;
		mPlayListId = playListId;
		// only lists loaded from the server can load more data
		setHasMoreData(loadFromServer);
		mLoadFromServer = loadFromServer;
	}

	/**
	 * A tap on the current row toggles its state without fetching the link again; any other row
	 * starts a new play. For example, with mCurrentPlayingPos 2, tapping row 2 flips its state and
	 * tapping row 5 runs handlePlayTask(5).
	 */
	public void handleClickEvent(int position) {
		if (position == mCurrentPlayingPos) {
			Song song = getItem(position);
			if(song.getPlayState() == Song.PLAYING_NOT_START){
				song.setPlayState(Song.PLAYING_ON_GOING);
				MusicUtils.pauseOrResume();
			} else {
				song.setPlayState(Song.PLAYING_NOT_START);
				MusicUtils.pause();
			}
			notifyDataSetChanged();
		} else {
			handlePlayTask(position);
		}

	}

	/**
	 * Change notifications are switched off while adding, so the list redraws once rather than
	 * once per song. They are then switched back on.
	 */
	public void addPlayList(List<Song> songList) {
		if (songList != null) {
			setNotifyOnChange(false);
			int size = songList.size();

			for (int i = 0; i < size; i++) {
				this.add(songList.get(i));
			}
			notifyDataSetChanged();
			setNotifyOnChange(true);
		}
	}

	/**
	 * A server song whose link is empty or the text "null" cannot be played directly. A search
	 * screen opens instead, with the song's title as keyword and its server id. Otherwise, and for
	 * every non-server list, PlayTask runs.
	 */
	public void handlePlayTask(int position) {
		Song song = getItem(position);
		String link = song.getLink();
		if (mLoadFromServer) {
			if (TextUtils.isEmpty(link) || "null".equalsIgnoreCase(link)) {
				String keyword = song.getTitle();
				Intent intent = new Intent(getContext(), OnlineSongsActivity.class);
				intent.putExtra("parent", OnlineTabActivity.sInstance);
				intent.putExtra("com.tortanor.extra.keyword", keyword);
				intent.putExtra("com.tortanor.extra.songIdFromServer", song.getId());
				OnlineTabActivity.sInstance.launchNewActivity(intent);
			} else {
				doPlay(position, song);
			}
		} else {
			doPlay(position, song);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new OnlineSongItem(mLengthwaysChild);
		}
		Song song = getItem(position);
		OnlineSongItem item = (OnlineSongItem) convertView;
		if (song != null) {
			if (song.isCurrentPlayingSong(playingSong)) {
				song.setPlayState(playingSong.getPlayState());
			} else {
				song.setPlayState(Song.PLAYING_NOT_START);
			}					
			item.setPosition(position + 1);
			item.setTitle(song.getTitle());
			item.setArtist(song.getArtist());
			item.setPlayState(song.getPlayState());
			item.setDownloadDrawableLevel(song.getDownloadState());
			item.setDownloadButtonTag(position);
			item.setDownloadButtonOnClickListener(downloadButtonOnClickListener);
			item.getDownloadImageButton().setVisibility(isSearch ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	public void setPlayingSong(Song playingSong) {
		this.playingSong = playingSong;
		notifyDataSetChanged();
	}

	/**
	 * Follows the same link rule as handlePlayTask, but the search screen gets only the keyword.
	 */
	public void handleDownloadTask(Song song) {
		String link = song.getLink();
		if (mLoadFromServer) {
			if (TextUtils.isEmpty(link) || "null".equalsIgnoreCase(link)) {
				String keyword = song.getTitle();
				Intent intent = new Intent(getContext(), OnlineSongsActivity.class);
				intent.putExtra("parent", OnlineTabActivity.sInstance);
				intent.putExtra("com.tortanor.extra.keyword", keyword);
				OnlineTabActivity.sInstance.launchNewActivity(intent);
			} else {
				doDownload(song);
			}
		} else {
			doDownload(song);
		}
	}

	/**
	 * Deletes only when the download store reports this link as failed. A null link is skipped.
	 */
	private void deleteDownloadFailed(Song song) {
		String linkStr = song.getLink();
		if (linkStr != null) {
			ContentResolver cr = getContext().getContentResolver();
			int status = DownloadManager.getDownloadStatusByLink(cr, linkStr);
			if (status == DownloadManager.LINK_LOAD_FAILED) {
				DownloadManager.deleteFromDownloadsAndFile(cr, linkStr);
			}
		}
	}

	/**
	 * Updates only the first song whose link equals linkUrl, so later duplicates keep their old
	 * state. An empty link does nothing, not even a redraw.
	 */
	public void refreshDownloadState(String linkUrl, int state) {
		if (!TextUtils.isEmpty(linkUrl)) {
			int itemSize = getCount();
			for (int i = 0; i < itemSize; i++) {
				Song song = getItem(i);
				String link = song.getLink();
				if (linkUrl.equals(link)) {
					song.setDownloadState(state);
					break;
				}
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Puts every ongoing download back to not started, so their buttons act again.
	 */
	public void refreshDownloadStateCancelAll() {
		int itemSize = getCount();
		for (int i = 0; i < itemSize; i++) {
			Song song = getItem(i);
			int downLoadState = song.getDownloadState();
			if (downLoadState == Song.DOWNLOAD_ON_GOING) {
			 song.setDownloadState(Song.DOWNLOAD_NOT_START);
			 }
		}
		notifyDataSetChanged();
	}

	/**
	 * Uses the same first-match rule as refreshDownloadState, but for play state.
	 */
	public void refreshPlayState(String linkUrl,int state) {
		if (!TextUtils.isEmpty(linkUrl)) {
			int itemSize = getCount();
			for (int i = 0; i < itemSize; i++) {
				Song song = getItem(i);
				String link = song.getLink();
				if (linkUrl.equals(link)) {
					song.setPlayState(state);
					break;
				}
			}
			notifyDataSetChanged();
		}
	}

	private void doDownload(Song aSong) {
		DownloadTask downloadTask = new DownloadTask(aSong);
		downloadTask.execute();
	}

	private void gotoPlayBack(Context context) {
		Intent intent = new Intent(context, MediaPlaybackActivity.class);
		context.startActivity(intent);
	}

	private void doPlay(int currentPos, Song aSong) {
		PlayTask playTask = new PlayTask(currentPos, aSong);
		playTask.execute();
	}

	private void showProgressDialog() {
		// The dialog is built on the context returned by getLengthwaysParent.
		mDialog = new ProgressDialog(mLengthwaysChild.getLengthwaysParent());
		String title = getContext().getResources().getString(R.string.waiting);
		mDialog.setMessage(title);
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void hideProgressDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Songs need no per-item work, so every item counts as done.
	 */
	@Override
	public boolean doAction(Song currentItem) {
		return true;
	}

	/**
	 * Songs have no images to load, so every item counts as cached.
	 */
	@Override
	public boolean isItemCached(Song item) {
		return true;
	}

	/**
	 * Requests the next page starting just past the visible rows. For example, first 0 and visible
	 * 10 fetch from position 10, with the adapter's page size as count.
	 */
	@Override
	public List<Song> loadMoreItem(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int nextPosition = firstVisibleItem + visibleItemCount;
		OnlineServiceProvider provider = OnlineServiceProvider.getInstance(mLengthwaysChild);
		List<Song> musicList = provider.getSongsByPlaylistIdSync(mPlayListId, nextPosition, getItemCountPerPage());
		return musicList;
	}

	public void setIsSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	/**
	 * retrieveLink runs on a background thread. An empty link leaves the song not started and
	 * shows a failure toast. Otherwise the song plays as a one-song queue, its row becomes the
	 * current one and the playback screen opens.
	 */
	private class PlayTask extends AsyncTask<Void, Void, String> {
		private final Song mPlaySong;
		private final int mCurrentPos;

		public PlayTask(int currentPos, Song song) {
			mCurrentPos = currentPos;
			mPlaySong = song;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected String doInBackground(Void... params) {
			String link = mPlaySong.retrieveLink();
			if (TextUtils.isEmpty(link)) {
				mPlaySong.setPlayState(Song.PLAYING_NOT_START);
			} else {
				MusicUtils.playAll(mLengthwaysChild, new Song[] { mPlaySong }, 0);
				mPlaySong.setPlayState(Song.PLAYING_ON_GOING);
				mCurrentPlayingPos = mCurrentPos;
				gotoPlayBack(mLengthwaysChild);
			}
			return link;
		}

		/**
		 * Hides the dialog when the task is cancelled, since onPostExecute does not run then.
		 */
		protected void onCancelled() {
			hideProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgressDialog();
			notifyDataSetChanged();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(getContext(), R.string.retrieve_link_fail, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Works like PlayTask, but an empty link marks the song failed. A found link hands the song to
	 * MusicUtils.downloadSong and marks it ongoing.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, String> {
		private final Song mSong;

		public DownloadTask(Song song) {
			mSong = song;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected String doInBackground(Void... params) {
			String link = mSong.retrieveLink();
			if (TextUtils.isEmpty(link)) {
				mSong.setDownloadState(Song.DOWNLOAD_FAILED);
			} else {
				MusicUtils.downloadSong(mLengthwaysChild, mSong);
				mSong.setDownloadState(Song.DOWNLOAD_ON_GOING);
			}
			return link;
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgressDialog();
			notifyDataSetChanged();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(getContext(), R.string.retrieve_link_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
}
