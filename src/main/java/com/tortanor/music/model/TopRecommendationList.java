/*
 * Holds a list of songs and a list of playlist types side by side; both start as empty lists. The
 * setters keep the caller's list, and the add and clear methods do nothing once a list has been
 * set to null.
 */
package com.tortanor.music.model;

import java.util.ArrayList;
import java.util.List;

public class TopRecommendationList {

	private List<Song> mSongList = new ArrayList<Song>();
	private List<PlayListType> mPlayList = new ArrayList<PlayListType>();

	public TopRecommendationList() {
	}

	public List<Song> getSongList() {
		return mSongList;
	}

	public void setSongList(List<Song> songList) {
		mSongList = songList;
	}

	public List<PlayListType> getPlayListType() {
		return mPlayList;
	}

	public void setPlayListType(List<PlayListType> playList) {
		mPlayList = playList;
	}

	public void addSongs(Song song) {
		if (mSongList != null) {
			mSongList.add(song);
		}
	}

	public void addPlayListType(PlayListType playList) {
		if (mPlayList != null) {
			mPlayList.add(playList);
		}
	}

	public void clearSongs() {
		if (mSongList != null) {
			mSongList.clear();
		}
	}

	public void clearPlayList() {
		if (mPlayList != null) {
			mPlayList.clear();
		}
	}
}
