/*
 * Creates the songs_belong table of song and playlist id pairs; with no key, duplicate pairs are
 * possible.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Membership of songs in playlists.
 */
public class SongsBelong {

	public static Uri SONGS_BELONG_URI;

	public static void createTableSongsBelong(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS songs_belong(songs_id INTEGER,play_list_id INTEGER)");
	}
}
