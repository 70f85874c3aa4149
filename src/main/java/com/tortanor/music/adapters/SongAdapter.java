/*
 * Shows a local song list with an edit mode of per-row check marks. Rows come from songList, while
 * mCheckedList holds one flag per song at the same index and mCurrentSize holds their count. Every
 * add and delete changes all three together, so the indexes stay aligned. getCheckedList and
 * removeSelectedSongs use the flags to act on the chosen songs.
 */
package com.tortanor.music.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortanor.music.model.Song;
import com.tortanor.music.view.SongItem;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends ArrayAdapter<Song> {
	private List<Song> songList;
	/**
	 * Index i holds the check state of song i in songList.
	 */
	private ArrayList<Boolean> mCheckedList;
	private int mCurrentSize;
	private boolean isEditEnable;
	private Song playingSong;

	/**
	 * A null list is ignored. Replacing the list resets every check flag to false.
	 */
	public void setListSongs(List<Song> songs) {
		if (songs != null) {
			this.songList =songs;
			setCheckedSize(songList.size());
			notifyDataSetChanged();
		}
	}

	public SongAdapter(Context context, List<Song> songList) {
		super(context, 0, songList);
		setCheckedSize(songList.size());
		this.songList = songList;
	}

	/**
	 * The rows are read from songList, which setListSongs may replace.
	 */
	@Override
	public int getCount() {
		return songList.size();
	}

	@Override
	public Song getItem(int position) {
		return songList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SongItem(getContext());
		}
		SongItem item = (SongItem) convertView;
		Song song = getItem(position);
		if (song != null) {
			if (song.isCurrentPlayingSong(playingSong)) {
				song.setPlayState(playingSong.getPlayState());
			} else {
				song.setPlayState(Song.PLAYING_NOT_START);
			}
			item.setEditEnable(isEditEnable);
			item.setPosition(position + 1);
			item.setTitle(song.getTitle());
			item.setArtist(song.getArtist());
			item.setPlayState(song.getPlayState());
			item.setChecked(mCheckedList.get(position));
		}
		return convertView;
	}

	public void setIsEditEnable(boolean isEditEnable) {
		this.isEditEnable = isEditEnable;
		notifyDataSetChanged();
	}

	public void setPlayingSong(Song playingSong) {
		this.playingSong = playingSong;
		notifyDataSetChanged();
	}

	public void selectAll() {
		for (int index = 0; index < mCurrentSize; index++) {
			mCheckedList.set(index, true);
		}
		notifyDataSetChanged();
	}

	public void selectNone() {
		for (int index = 0; index < mCurrentSize; index++) {
			mCheckedList.set(index, false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds all flags as unchecked. Callers pass the songList size so the two lists stay the
	 * same length.
	 */
	public void setCheckedSize(int size) {
		this.mCurrentSize = size;
		mCheckedList = new ArrayList<Boolean>(size);
		for (int index = 0; index < size; index++) {
			mCheckedList.add(index, false);
		}
	}

	/**
	 * Matches by equals and removes only the first match. An absent song is logged and nothing
	 * changes. No redraw happens here.
	 */
	public void deleteItem(Song item) {
		int index = songList.indexOf(item);
		if (index != -1) {
			deleteInfo(index);
		} else {
			Log.e("SongAdapter", "delete error, file not found.");
		}
	}

	/**
	 * The screens' delete goes through here too, so the check flags keep to their songs.
	 */
	@Override
	public void remove(Song item) {
		deleteItem(item);
		notifyDataSetChanged();
	}

	private void deleteInfo(int index) {
		songList.remove(index);
		mCheckedList.remove(index);
		mCurrentSize--;
	}

	/**
	 * Adds an unchecked flag alongside the song. It does not redraw, so callers must notify.
	 */
	public void addItem(Song item) {
		songList.add(item);
		mCheckedList.add(false);
		mCurrentSize++;
	}

	/**
	 * Flips one flag, so true becomes false and false becomes true.
	 */
	public void setCheckedAt(int position) {
		boolean value = mCheckedList.get(position).booleanValue();
		mCheckedList.set(position, !value);
		notifyDataSetChanged();
	}

	public ArrayList<Song> getCheckedList() {
		ArrayList<Song> checked = new ArrayList<Song>();
		for (int index = 0; index < mCurrentSize; index++) {
			if (mCheckedList.get(index)) {
				checked.add(songList.get(index));
			}
		}
		return checked;
	}

	/**
	 * Removes each song by first match, then redraws once. A null or empty list does nothing.
	 */
	public void removeSelectedSongs(List<Song> selectedSongs) {
		if (selectedSongs != null && selectedSongs.size() > 0) {
			for (Song song : selectedSongs) {
				deleteItem(song);
			}
			notifyDataSetChanged();
		}
	}
}
