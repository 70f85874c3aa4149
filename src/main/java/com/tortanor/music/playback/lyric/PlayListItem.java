/*
 * Wraps a Song for lyric playback, holding an offset and a length and giving the title and lyric
 * file from the song.
 */
package com.tortanor.music.playback.lyric;

import android.text.TextUtils;

import com.tortanor.music.model.Song;

import java.io.File;

public class PlayListItem {

	/**
	 * Starts at -1, and nothing in this class assigns it, so getLength returns -1 here.
	 */
	protected long seconds = -1;
	protected File lyricFile;
	private int offset = 0;
	private Song song;

	public PlayListItem(Song song) {
		super();
		this.song = song;
	}

	public void setLyricFile(File f) {
		lyricFile = f;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public long getLength() {
		return seconds;
	}

	public File getLyricFile() {
		// Built from the song's lrc path on each call, not from the lyricFile field; null when
		// that path is null or empty.
		return !TextUtils.isEmpty(song.getLrcPath()) ? new File(
				song.getLrcPath()) : null;
	}

	public String getTitle() {
		return song.getTitle();
	}

}
