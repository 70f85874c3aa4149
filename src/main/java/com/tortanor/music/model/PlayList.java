/*
 * Models one playlist row and owns the SQL for the playlist table. createTablePlaylist must run
 * before initPlaylistData, which seeds five built-in lists whose ids are the ID_ constants and
 * whose type strings are the same strings as the PlayListType constants. The CREATE and INSERT
 * statements share the column-name constants, so renaming one changes both. Instances are plain
 * holders filled through the setters or the full constructor. getCoverLink is the one getter with
 * extra behavior: it turns a relative cover link into one based on a server host kept in a static
 * field shared by all instances.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class PlayList {

	/**
	 * Ids of the built-in rows seeded by initPlaylistData; they are written explicitly into the
	 * _id column rather than generated.
	 */
	public static final long ID_FAVORITES = 100;
	public static final long ID_RECENT_PLAY = 200;
	public static final long ID_MOST_PLAY = 300;
	public static final long ID_TOP_RECOMMENDATION = 500;
	public static final long ID_DOWNLOADS= 400;

	public static final int ID_IMAGE = 0;
	
	public static final String TITLE_FAVORITES = "My favorites list";
	public static final String TITLE_RECENT_PLAY = "Recently play list";
	public static final String TITLE_MOST_PLAY = "Most play list";
	public static final String TITLE_TOP_RECOMMENATION = "Top recommendation";
	public static final String TITLE_DOWNLOADS = "Downloads";

	public static final String PLAYLIST = "playlist";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BACKUP_ID = "backup_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_LASTMODIFY = "lastmodify";
	public static final String COLUMN_COVER_LINK = "cover_link";
	public static final String COLUMN_COVER_ID = "cover_id";
	public static final String COLUMN_SONGS_COUNT = "songs_count";
	public static final String COLUMN_SONGS_LINK = "songs_link";
	public static final String COLUMM_CATEGORY = "category";

	public static Uri PLAYLIST_URI = null;

	/**
	 * ID
	 */
	private long id;

	/**
	 * Backup ID
	 */
	private long backupId;

	/**
	 * Name of the playlist
	 */
	private String title;

	/**
	 * Description for the play list
	 */
	private String description;

	/**
	 * Type may be custom, favorite,recent play,most play recemmentdation
	 */
	private String type;

	/**
	 * Not set by the full constructor; only setCategory fills it, even though the table has a
	 * category column.
	 */
	private PlayListCategory category;
	

	/**
	 * Last modify for the playlist, NB store as long
	 */
	private long lastModify;

	/**
	 * Thumb links for playlist
	 */
	private String coverLink;

	/**
	 * Thumb ID if have system thumb
	 */
	private int coverId;

	/**
	 * Number of songs in the playlist
	 */
	private int songsCount;

	/**
	 * Link to the songs of the playlist
	 */
	private String songsLink;

	/**
	 * backupId arrives boxed and is unboxed into a primitive field, so the argument must not be
	 * null or a NullPointerException is thrown. category is not a parameter and stays null.
	 */
	public PlayList(long id, Long backupId, String title, String description,
			String type, long lastModify, String coverLink, int coverId,
			int songsCount, String songsLink) {
		this.id = id;
		this.backupId = backupId;
		this.title = title;
		this.description = description;
		this.type = type;
		this.lastModify = lastModify;
		this.coverLink = coverLink;
		this.coverId = coverId;
		this.songsCount = songsCount;
		this.songsLink = songsLink;
	}

	public PlayListCategory getCategory() {
		return category;
	}

	public void setCategory(PlayListCategory category) {
		this.category = category;
	}

	public PlayList() {
		
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Same unboxing as the constructor: a null id throws NullPointerException.
	 */
	public void setBackupId(Long id) {
		this.backupId = id;
	}

	public long getBackupId() {
		return backupId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setCoverLink(String coverLink) {
		this.coverLink = coverLink;
	}

	/**
	 * Server host shared by every PlayList, filled lazily from the tortanor.server system property
	 * the first time a relative cover link is read.
	 */
	private static String SERVER_HOST = "";
	
	/**
	 * A non-empty link that does not start with "http" is rewritten and stored back in the field,
	 * so the prefix is added on the first read. For example, with host H, "img/a.jpg" becomes
	 * "H/img/a.jpg". Null or empty links, and links already starting with "http", are returned
	 * unchanged.
	 */
	public String getCoverLink() {
		// Relative links are resolved against the server host from the system properties
		if(!TextUtils.isEmpty(coverLink) && !coverLink.startsWith("http")) {
			// The property is read only while the cached host is empty, so a host found once is
			// reused by every later call on any instance.
			if(TextUtils.isEmpty(SERVER_HOST)) SERVER_HOST = System.getProperty("tortanor.server");
			coverLink = SERVER_HOST + "/" + coverLink; 
		}
		return coverLink;
	}

	public void setCoverId(int coverId) {
		this.coverId = coverId;
	}

	public int getCoverId() {
		return coverId;
	}

	public void setSongsCount(int songsCount) {
		this.songsCount = songsCount;
	}

	public int getSongsCount() {
		return songsCount;
	}

	public void setSongsLink(String songsLink) {
		this.songsLink = songsLink;
	}

	public String getSongsLink() {
		return songsLink;
	}

	/**
	 * IF NOT EXISTS lets this run on every open without failing on an existing table. The LONG
	 * type name matches none of SQLite's affinity keywords, so those two columns get NUMERIC
	 * affinity.
	 */
	public static void createTablePlaylist(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "playlist("
				+ PlayList.COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ PlayList.COLUMN_BACKUP_ID
				+ " LONG,"
				+ PlayList.COLUMN_TITLE
				+ " TEXT,"
				+ PlayList.COLUMN_DESCRIPTION
				+ " TEXT,"
				+ PlayList.COLUMN_TYPE
				+ " TEXT,"
				+ PlayList.COLUMM_CATEGORY
				+ " TEXT,"
				+ PlayList.COLUMN_LASTMODIFY
				+ " LONG,"
				+ PlayList.COLUMN_COVER_LINK
				+ " TEXT,"
				+ PlayList.COLUMN_COVER_ID
				+ " INTEGER,"
				+ PlayList.COLUMN_SONGS_COUNT
				+ " INTEGER,"
				+ PlayList.COLUMN_SONGS_LINK
				+ " TEXT"
				+ ")");
	}

	/**
	 * Seeds the five built-in playlists with explicit ids and an empty description; title, type
	 * and category come from the constants. Because _id is the primary key, a second run on the
	 * same table fails with a constraint error, so this belongs right after the table is first
	 * created. With AUTOINCREMENT, the highest explicit id (500) means rows inserted later without
	 * an id get 501 and up.
	 */
	public static void initPlaylistData(SQLiteDatabase db) {
		// Favorites row with id 100; Song.setPlayListId looks for this id to mark a song as a
		// favorite.
		db.execSQL("INSERT INTO "
				+ "playlist"
				+ "("	
				+ PlayList.COLUMN_ID
				+ ","
				+ PlayList.COLUMN_TITLE
				+ ","
				+ PlayList.COLUMN_DESCRIPTION
				+ ","
				+ PlayList.COLUMN_TYPE
				+ ","
				+ PlayList.COLUMM_CATEGORY
				+ ")" + " VALUES (" + PlayList.ID_FAVORITES + ",'" + PlayList.TITLE_FAVORITES + "'," + "''," + "'Favorites','" + PlayListCategory.User
				+ "'" + ")");

		db.execSQL("INSERT INTO "
				+ "playlist"
				+ "("
				+ PlayList.COLUMN_ID
				+ ","
				+ PlayList.COLUMN_TITLE
				+ ","
				+ PlayList.COLUMN_DESCRIPTION
				+ ","
				+ PlayList.COLUMN_TYPE
				+ ","
				+ PlayList.COLUMM_CATEGORY
				+ ")" + " VALUES (" + PlayList.ID_RECENT_PLAY + ",'" + PlayList.TITLE_RECENT_PLAY + "'," + "''," + "'RecentPlay','" + PlayListCategory.User
				+ "'" + ")");

		db.execSQL("INSERT INTO "
				+ "playlist"
				+ "("
				+ PlayList.COLUMN_ID
				+ ","
				+ PlayList.COLUMN_TITLE
				+ ","
				+ PlayList.COLUMN_DESCRIPTION
				+ ","
				+ PlayList.COLUMN_TYPE
				+ ","
				+ PlayList.COLUMM_CATEGORY
				+ ")" + " VALUES (" + PlayList.ID_MOST_PLAY + ",'" + PlayList.TITLE_MOST_PLAY + "'," + "''," + "'MostPlay','" + PlayListCategory.User
				+ "'" + ")");
		
		// Top recommendation row with id 500, the only seeded row in the Recommendation category
		// rather than User.
		db.execSQL("INSERT INTO "
				+ "playlist"
				+ "("	
				+ PlayList.COLUMN_ID
				+ ","
				+ PlayList.COLUMN_TITLE
				+ ","
				+ PlayList.COLUMN_DESCRIPTION
				+ ","
				+ PlayList.COLUMN_TYPE
				+ ","
				+ PlayList.COLUMM_CATEGORY
				+ ")" + " VALUES (" + PlayList.ID_TOP_RECOMMENDATION+ ",'" + PlayList.TITLE_TOP_RECOMMENATION + "'," + "''," + "'TopRecommendation','" + PlayListCategory.Recommendation
				+ "'" + ")");
		
		// Downloads row with id 400, inserted last.
		db.execSQL("INSERT INTO "
				+ "playlist"
				+ "("	
				+ PlayList.COLUMN_ID
				+ ","
				+ PlayList.COLUMN_TITLE
				+ ","
				+ PlayList.COLUMN_DESCRIPTION
				+ ","
				+ PlayList.COLUMN_TYPE
				+ ","
				+ PlayList.COLUMM_CATEGORY
				+ ")" + " VALUES (" + PlayList.ID_DOWNLOADS + ",'" + PlayList.TITLE_DOWNLOADS + "'," + "''," + "'Downloads','" + PlayListCategory.User
				+ "'" + ")");
	}

}
