/*
 * Shows playlists, optionally grouped by type. For category lists, organizePlaylist builds a flat
 * list in which each type gets a header row, then its playlists, then a show-more row when it has
 * three or more. Header and show-more rows carry special negative ids, which getView, isEnabled
 * and onItemClick test to pick the layout, whether the row can be clicked and where a click leads.
 * Cover images come from the shared image manager when cached.
 */
package com.tortanor.music.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.TopsongsActivity;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.util.ImageManager;
import com.tortanor.music.util.WidgetUtil;
import com.tortanor.music.view.AutoLoadAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Adapter for model Playlist.
 * 
 */
public class PlaylistAdapter extends AutoLoadAdapter<PlayList> implements OnItemClickListener {
	private static final String TAG = PlaylistAdapter.class.getSimpleName();

	/**
	 * Ids that mark the rows added by organizePlaylist; getView, isEnabled and onItemClick test
	 * against them.
	 */
	static private final long SPECIAL_ID_HEAD = -100;
	static private final long SPECIAL_ID_SHOW_MORE = -101;
	/**
	 * Distinct types in first-seen order. organizePlaylist fills it and then polls it until empty,
	 * so it holds nothing between calls.
	 */
	private static Queue<String> mPlayListTypeList = new LinkedList<String>();

	/**
	 * Compares case-insensitively, so "Pop" and "pop" form one group. A null or empty type gives
	 * false.
	 */
	private static boolean isTypeInQueue(String type) {
		boolean isIn = false;
		if (!TextUtils.isEmpty(type)) {
			for (String item : mPlayListTypeList) {
				if (type.equalsIgnoreCase(item)) {
					isIn = true;
					break;
				}
			}
		}
		return isIn;
	}

	/**
	 * Non-category lists are returned unchanged. Types are grouped case-insensitively in
	 * first-seen order, and playlists with a null type join no group and are left out. For
	 * example, types A, B, A, A give: header A, three A lists, show-more A, header B, one B list.
	 * A null songList gives an empty list.
	 */
	public static List<PlayList> organizePlaylist(Context context, boolean isCategory, List<PlayList> songList) {
		List<PlayList> list = new ArrayList<PlayList>();
		if (!isCategory) {
			return songList;
		}

		String showMore = context.getResources().getString(R.string.text_show_more);
		if (songList != null) {
			int size = songList.size();
			for (int i = 0; i < size; i++) {
				PlayList playList = songList.get(i);
				String type = playList.getType();
				if (type != null) {
					if (isTypeInQueue(type) == false) {
						mPlayListTypeList.add(type);
					}
				}
			}

			while (!mPlayListTypeList.isEmpty()) {
				String currentType = mPlayListTypeList.poll();

				PlayList headPlayList = new PlayList();
				headPlayList.setId(SPECIAL_ID_HEAD);
				headPlayList.setTitle(currentType);
				headPlayList.setType(currentType);
				list.add(headPlayList);
				int totalCount = 0;
				for (int i = 0; i < size; i++) {
					PlayList playList = songList.get(i);
					if (currentType.equalsIgnoreCase(playList.getType())) {
						list.add(playList);
						totalCount++;
					}
				}
				if (totalCount >= 3) {
					PlayList showMorePlayList = new PlayList();
					showMorePlayList.setId(SPECIAL_ID_SHOW_MORE);
					showMorePlayList.setTitle(showMore);
					showMorePlayList.setType(currentType);
					list.add(showMorePlayList);
				}
			}
		}
		return list;
	}

	private final LengthwaysChild mLengthwaysChild;
	private final LayoutInflater mInflater;

	/**
	 * The grouped list is built before the superclass receives it, so all positions refer to the
	 * grouped rows.
	 */
	public PlaylistAdapter(LengthwaysChild aLengthwaysChild, List<PlayList> aPlaylist, boolean isCategory) {
		super(aLengthwaysChild, ImageManager.getInstance(), organizePlaylist(aLengthwaysChild, isCategory, aPlaylist));
		mLengthwaysChild = aLengthwaysChild;
		mInflater = (LayoutInflater) aLengthwaysChild.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlayList playList = getItem(position);
		long id = playList.getId();
		// Every row is inflated fresh. Header and show-more rows are a plain text row with their
		// title.
		if (SPECIAL_ID_HEAD != id && SPECIAL_ID_SHOW_MORE != id) {
			convertView = mInflater.inflate(R.layout.list_item_recommendation, null);
			ImageView icon = (ImageView) convertView.findViewById(R.id.image_icon);
			// Uses the cover only when its cache entry is valid. A valid entry that yields no
			// bitmap falls back to the default picture.
			if (isItemCached(playList)) {
				Bitmap bmp = mImageManager.loadBitmapFromUrl(playList.getCoverLink());
				if (bmp != null) {
					icon.setBackgroundDrawable(new BitmapDrawable(bmp));
				} else {
					icon.setBackgroundResource(R.drawable.default_pic_list);
				}
			} else {
				icon.setBackgroundResource(R.drawable.default_pic_list);
			}
			TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
			textTitle.setText(playList.getTitle());
		} else {
			convertView = mInflater.inflate(R.layout.simple_list_item_1, null);
			((TextView) convertView).setText(playList.getTitle());
		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows cannot be clicked; show-more rows can.
	 */
	@Override
	public boolean isEnabled(int position) {
		PlayList playList = getItem(position);
		return playList.getId() != SPECIAL_ID_HEAD;
	}

	/**
	 * Downloads the cover for an item. A null item counts as done.
	 */
	@Override
	public boolean doAction(PlayList currentItem) {
		return currentItem != null ? mImageManager.downloadBitmap(currentItem.getCoverLink()) : true;
	}

	@Override
	public boolean isItemCached(PlayList item) {
		return item != null ? mImageManager.isImageCacheValid(item.getCoverLink()) : true;
	}

	@Override
	public List<PlayList> loadMoreItem(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts the ListView's header views, so they are subtracted before indexing
		// this adapter. A show-more row opens the top-songs screen for its type. A real playlist
		// opens its songs by backup id and title. Without a network, only a toast is shown.
		boolean isNetworkAvailable = isNetworkAvailable(getContext());
		if (isNetworkAvailable) {
			 int count = WidgetUtil.getListViewHeaderCount(parent.getAdapter());
			 PlayList playList = getItem(position - count);
			long playlistId = playList.getBackupId();// for get net parameter
														// id
			String playlistTitle = playList.getTitle();
			String playTypeTitle = playList.getType();
			Intent intent;
			if (playList.getId() == SPECIAL_ID_SHOW_MORE) {
				intent = new Intent(mLengthwaysChild, TopsongsActivity.class);
				intent.putExtra("com.tortanor.extra.type", playTypeTitle);
			} else {
				intent = new Intent(mLengthwaysChild, OnlineSongsActivity.class);
				intent.putExtra("com.tortanor.extra.id", playlistId);
				intent.putExtra("com.tortanor.extra.title", playlistTitle);
			}
			mLengthwaysChild.startActivityForParent(intent);
		} else {
			Toast.makeText(getContext(), R.string.mobosquare_network_error_title, Toast.LENGTH_LONG).show();
		}
	}

}
