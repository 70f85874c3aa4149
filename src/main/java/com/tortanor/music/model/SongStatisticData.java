/*
 * Mirrors one row of songs_statistic, whose five columns are song_id, song_title, link,
 * expired_link and need_upload, and creates that table if it is absent.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Play statistics of one song, kept until they are uploaded.
 */
public class SongStatisticData {

	public static Uri CONTENT_URI;

	public static void createStatisticTable(SQLiteDatabase db) {
		// With no primary key or unique column, the same song_id can appear in several rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS songs_statistic(song_id INTEGER,song_title TEXT,link TEXT,"
				+ "expired_link TEXT,need_upload INTEGER)");
	}

	private long songId;
	private String songTitle;
	private String link;
	private String expiredLink;
	/**
	 * Kept in the INTEGER column need_upload, since SQLite has no boolean type.
	 */
	private boolean needUpload;

	public long getSongId() {
		return songId;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getExpiredLink() {
		return expiredLink;
	}

	public void setExpiredLink(String expiredLink) {
		this.expiredLink = expiredLink;
	}

	public boolean isNeedUpload() {
		return needUpload;
	}

	public void setNeedUpload(boolean needUpload) {
		this.needUpload = needUpload;
	}
}
