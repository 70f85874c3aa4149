/*
 * Shows one list that puts a recommendation's songs first and its playlist types after them, and
 * reacts to taps on either kind. The constructor filters the playlist types and fixes the counts
 * once, so getCount, getItem and getView all split positions at mSongsSize. Tapping a playlist
 * type opens a screen for that type. Tapping a song either opens a keyword search screen or runs
 * PlayTask, which fetches the stream link off the main thread, starts playback and then refreshes
 * the list. PlayTask's callbacks share mDialog through showProgressDialog and hideProgressDialog.
 */
package com.tortanor.music.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.OnlineTabActivity;
import com.tortanor.music.activities.TopsongsActivity;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.model.PlayListType;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.TopRecommendationListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopRecommendationListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private static final String TAG = TopRecommendationListAdapter.class
			.getSimpleName();
	private final LengthwaysChild mLengthwaysChild;
	private final TopRecommendationList mTopRecommendationList;
	/**
	 * These fields hold the lists handed over by the recommendation itself. The constructor
	 * replaces the initial empty lists, and either may end up null.
	 */
	private List<PlayListType> mPlaylistTypeList = new ArrayList<PlayListType>();
	private List<Song> mSongList = new ArrayList<Song>();
	/**
	 * mTotalCount is the number of songs plus the number of playlist types, counted once in the
	 * constructor, so later changes to either list are not reflected.
	 */
	private int mTotalCount = 0;
	private int mSongsSize = 0;
	private int mPlaylistTypeSize = 0;
	private ProgressDialog mDialog;

	public TopRecommendationListAdapter(LengthwaysChild lengthwaysChild,
			TopRecommendationList topRecommendationList) {
		mTopRecommendationList = topRecommendationList;
		mPlaylistTypeList = mTopRecommendationList.getPlayListType();
		// Entries whose type is "Recommendation", in any letter case, are dropped through the
		// iterator, which removes them from the very list getPlayListType returned.
		Iterator<PlayListType> iterator = mPlaylistTypeList != null ? mPlaylistTypeList.iterator() : null;
		while (iterator != null && iterator.hasNext()) {
			PlayListType playListType = iterator.next();
			if ("Recommendation".equalsIgnoreCase(playListType
					.getType())) {
				iterator.remove();
			}
		}
		mSongList = mTopRecommendationList.getSongList();

		Log.d(TAG, "song size = " + (mSongList != null ? mSongList.size() : 0));
		Log.d(TAG, "playlist type size = " + (mPlaylistTypeList != null ? mPlaylistTypeList.size() : 0));
		// A null list counts as zero, so with 3 songs and no playlist types getCount is 3.
		if (mPlaylistTypeList != null) {
			mPlaylistTypeSize = mPlaylistTypeList.size();
			mTotalCount += mPlaylistTypeSize;
		}

		if (mSongList != null) {
			mSongsSize = mSongList.size();
			mTotalCount += mSongsSize;
		}

		mLengthwaysChild = lengthwaysChild;
	}

	@Override
	public int getCount() {
		return mTotalCount;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		// Positions below mSongsSize map to songs, and the rest map to playlist types offset by
		// the song count. With 3 songs and 2 types, position 4 gives playlist type index 1.
		if (position >= 0 && position < mSongsSize) {
			item = mSongList.get(position);
		} else {
			item = mPlaylistTypeList.get(position - mSongsSize);
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);

		// Recycled rows are reused as they are. Each call resets the song flag and the texts, so a
		// row may switch between song form and playlist form.
		if (convertView == null) {
			convertView = new TopRecommendationListItem(mLengthwaysChild);
		}

		TopRecommendationListItem viewItem = (TopRecommendationListItem) convertView;
		// Song rows show the title and artist. Playlist rows show an icon chosen from the type
		// name, with the type name as the title.
		boolean isSongItem = isSongItem(position);
		viewItem.setIsSongItem(isSongItem);
		if (isSongItem) {
			Song currentSong = (Song) item;
			viewItem.setTitle(currentSong.getTitle());
			viewItem.setArtist(currentSong.getArtist());
		} else {
			PlayListType currentPlayListType = (PlayListType) item;
			String currentPlayListTypeTitle = currentPlayListType.getType();
			viewItem.setPlayListIcon(getPlayListIcon(currentPlayListTypeTitle));
			viewItem.setTitle(currentPlayListTypeTitle);
		}

		return convertView;
	}

	private boolean isSongItem(int index) {
		return index >= 0 && index < mSongsSize;
	}

	private int getPlayListIcon(String aPlayListType) {
		// The type name is compared, ignoring case, against a fixed set of names; a name that
		// matches none keeps the generic songs icon.
		int icoResource = R.drawable.ico_songs;

		if ("Top songs by year"
				.equalsIgnoreCase(aPlayListType)) {
			icoResource = R.drawable.ico_top_year_online;
		} else if ("iTunes".equalsIgnoreCase(aPlayListType)) {
			icoResource = R.drawable.ico_itunes_online;
		} else if ("Billboard".equalsIgnoreCase(aPlayListType)) {
			icoResource = R.drawable.ico_billboard_online;
		} else if ("UK Chart".equalsIgnoreCase(aPlayListType)) {
			icoResource = R.drawable.ico_uk_chart_online;
		} else if ("Popular Band"
				.equalsIgnoreCase(aPlayListType)) {
			icoResource = R.drawable.ico_pop_music_online;
		} else if ("Top Songs by Category"
				.equalsIgnoreCase(aPlayListType)) {
			icoResource = R.drawable.ico_top_category_online;
		} else if ("Recommend"
				.equalsIgnoreCase(aPlayListType)) {
		}

		return icoResource;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object item = getItem(position);
		// A tap does nothing unless checkNetwork returns true.
		if (mLengthwaysChild.checkNetwork(HomeActivity.sInstance)) {
			if (item instanceof Song) {
				Song song = (Song) item;
				handlePlayTask(song);
			} else {
				PlayListType playListType = (PlayListType) item;
				// The type name travels as the extra that the opened screen receives.
				Intent intent = new Intent(mLengthwaysChild, TopsongsActivity.class);
				intent.putExtra("com.tortanor.extra.type",
						playListType.getType());
				mLengthwaysChild.startActivityForParent(intent);
			}
		}
	}

	public void handlePlayTask(Song song) {
		String link = song.getLink();
		// A song with no usable link, either empty or the literal text "null", is not played here.
		// Its title becomes the search keyword, and its server id goes along to a screen launched
		// through the online tab container.
		if (TextUtils.isEmpty(link) || "null".equalsIgnoreCase(link)) {
			String keyword = song.getTitle();
			Intent intent = new Intent(mLengthwaysChild,
					OnlineSongsActivity.class);
			intent.putExtra("parent", OnlineTabActivity.sInstance);
			intent.putExtra("com.tortanor.extra.keyword", keyword);
			intent.putExtra("com.tortanor.extra.songIdFromServer",
					song.getId());
			OnlineTabActivity.sInstance.launchNewActivity(intent);
		} else {
			doPlay(song);
		}
	}

	private void doPlay(Song aSong) {
		// Each call builds a new task, since an AsyncTask instance can run only once.
		PlayTask playTask = new PlayTask(aSong);
		playTask.execute();
	}

	private void gotoPlayBack(Context context) {
		Intent intent = new Intent(context, MediaPlaybackActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The callbacks run in order: onPreExecute shows the dialog on the main thread, doInBackground
	 * fetches the link, and onPostExecute, back on the main thread, hides the dialog, refreshes
	 * the rows and reports an empty link.
	 */
	private class PlayTask extends AsyncTask<Void, Void, String> {
		private final Song mPlaySong;

		public PlayTask(Song song) {
			mPlaySong = song;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			// retrieveLink runs here because it may block. An empty result leaves the song marked
			// as not started and skips playback.
			String link = mPlaySong.retrieveLink();
			if (TextUtils.isEmpty(link)) {
				mPlaySong.setPlayState(Song.PLAYING_NOT_START);
			} else {
				// The song is queued as a one-item list starting at index 0, then marked as
				// playing, and the playback screen is opened.
				MusicUtils.playAll(mLengthwaysChild, new Song[] { mPlaySong },0);
				mPlaySong.setPlayState(Song.PLAYING_ON_GOING);
				gotoPlayBack(mLengthwaysChild);
			}

			return link;
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgressDialog();
			// The refresh lets the rows reflect the play state just set on the song.
			notifyDataSetChanged();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(mLengthwaysChild, R.string.retrieve_link_fail,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			hideProgressDialog();
		}
	}

	private void showProgressDialog() {
		// The dialog is shown on the parent returned by getLengthwaysParent rather than on
		// mLengthwaysChild. The user can cancel it, and each call replaces mDialog.
		mDialog = new ProgressDialog(mLengthwaysChild.getLengthwaysParent());
		String msg = mLengthwaysChild.getResources().getString(
				R.string.waiting);
		mDialog.setMessage(msg);
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void hideProgressDialog() {
		// The null check covers a hide that comes before any show.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
