/*
 * Describes a playlist type and its category, and creates the playlist_type table with an
 * autoincrement id, a type text and a category text. The string constants are the type values;
 * several are the same strings PlayList.initPlaylistData writes into the playlist type column.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PlayListType {
	
	public static final String TABLE_NAME = "playlist_type";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_CATEGORY = "category";
	public static Uri CONTENT_URI;
	
	/**
	 * Values for the type column; Custom and Recommendation are not among the type strings seeded
	 * by PlayList.
	 */
	public static final String FAVORITES = "Favorites";
	public static final String RECENT_PLAY= "RecentPlay";
	public static final String MOST_PLAY = "MostPlay";
	public static final String RECOMMENDATION = "Recommendation";
	public static final String TOP_RECOMMENDATION = "TopRecommendation";
	public static final String DOWNLOADS = "Downloads";
	public static final String CUSTOM = "Custom";
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS playlist_type(" + 
				PlayListType.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				PlayListType.COLUMN_TYPE + " TEXT," +
				PlayListType.COLUMN_CATEGORY + " TEXT)"
				);
	}
	
	private int mId;
	private String mType;
	private PlayListCategory mCategory;
	
	public PlayListType() {}
	public String getType() {
		return mType;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public PlayListCategory getCategory() {
		return mCategory;
	}
	
	public void setCategory(PlayListCategory category) {
		mCategory = category;
	}
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
}
