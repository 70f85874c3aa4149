/*
 * Shows search keyword suggestions, one row per Keyword, each with how many times it was searched.
 */
package com.tortanor.music.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.Keyword;

import java.util.List;

public class SearchTipsAdapter extends ArrayAdapter<Keyword> {

	private final LayoutInflater mInflater;

	public SearchTipsAdapter(Context context, List<Keyword> keywordList) {
		super(context, 0, keywordList);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Reuses recycled rows. The Keyword is stored as the row's tag so a click handler can read it
	 * back from the view. The count is turned into a string before display.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Keyword keyword = this.getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.keyword_item, null);
		}

		// set keyword text
		TextView keywordTextView = (TextView) convertView.findViewById(R.id.keyword);
		keywordTextView.setText(keyword.getKeyword());
		//set keyword object
		convertView.setTag(keyword);
		
		// set search count
		TextView searchCount = (TextView) convertView.findViewById(R.id.search_count);
		searchCount.setText(String.valueOf(keyword.getSearchTime()));

		return convertView;
	}
}
