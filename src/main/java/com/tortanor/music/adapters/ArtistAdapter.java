/*
 * Shows artists as rows with a name, a song count and a button whose background marks the selected
 * artist. The selected flag lives on each Artists item, so setSelectedAt rewrites the flags and
 * getView reads them back when rows are redrawn.
 */
package com.tortanor.music.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.Artists;

import java.util.List;

public class ArtistAdapter extends ArrayAdapter<Artists> {

	LayoutInflater mInflater;

	public ArtistAdapter(Context context, List<Artists> objects) {
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Reuses a recycled row when one is given. The button background is set in both branches, so a
	 * reused row never keeps another artist's highlight.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Artists artists = getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.artist_item, null);
		}

		Button artistBtn = (Button) convertView.findViewById(R.id.btn_artist);

		if (artists.isSelected()) {
			artistBtn.setBackgroundResource(R.drawable.ico_artists_click);
		} else {
			artistBtn.setBackgroundResource(R.drawable.ico_artists);
		}

		TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
		TextView songsCountView = (TextView) convertView.findViewById(R.id.songs_count);
		nameTextView.setText(artists.getName());
		songsCountView.setText(artists.getSongsCount() + " songs");
		return convertView;
	}

	/**
	 * Leaves at most one item selected. With isSelect true only index is flagged; with false every
	 * flag is cleared. An index outside 0..count-1 also clears them all.
	 */
	public void setSelectedAt(int index, boolean isSelect) {
		int count = this.getCount();
		for (int i = 0; i < count; i++) {
			Artists artists = getItem(i);
			if (isSelect) {
				if (index == i) {
					artists.setSelected(true);
				} else {
					artists.setSelected(false);
				}
			} else {
				artists.setSelected(false);
			}
		}
		notifyDataSetChanged();
	}
}
