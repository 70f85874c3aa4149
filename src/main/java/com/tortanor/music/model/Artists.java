/*
 * Holds an artist's id, name, song count and a selection flag, and creates the artists table.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Artists {

	public static Uri ARTISTS_URI;

	public static void createTableArtists(SQLiteDatabase db) {
		// Only id and name are columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS artists(artists_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "artists_name TEXT)");
	}

	private long id;
	private String name;
	/**
	 * songsCount and selected have no column, so they live only in this object and are not stored
	 * by the table.
	 */
	private int songsCount;
	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSongsCount() {
		return songsCount;
	}

	public void setSongsCount(int songsCount) {
		this.songsCount = songsCount;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
