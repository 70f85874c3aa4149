/*
 * Holds one album's id, name and year, and creates the SQLite albums table with an auto-increment
 * id.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Albums {

	public static Uri ALBUMS_URI;

	public static void createTableAlbums(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run again on a database that already has the table without
		// error.
		db.execSQL("CREATE TABLE IF NOT EXISTS albums(albums_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "albums_name TEXT,year TEXT)");
	}

	private long id;
	private String name;
	private String year;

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

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
