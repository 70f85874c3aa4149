/*
 * Holds the JSON field names that the web service client uses to read and write playlists, songs,
 * keywords, results and song statistics. The names are grouped by payload in nested classes of
 * constants. The same spelling, such as "Id", "Title" or "Link", appears in several groups, so a
 * key's group tells which payload it belongs to, not a distinct value.
 */
package com.tortanor.music.service.impl;

public final class JsonKey {
	
	public static final class PlayList {

		public static final String ID = "Id";
		public static final String TITLE = "Title";
		public static final String DESCRIPTION = "Description";
		public static final String COVER_ID = "CoverId";
		public static final String LINK = "Link";
		public static final String COVER_LINK = "CoverLink";
		public static final String COVER = "Cover";
		
		/**
		 * In a top recommendation response this key holds the song array, and PLAY_LIST_TYPE holds
		 * the array of type strings; both are read from the same object.
		 */
		public static final String SONGS = "Songs";
		public static final String SONGS_COUNT = "SongsCount";
		
		public static final String TYPE = "Type";
		public static final String CATEGORY = "Category";
		public static final String LAST_MODIFY = "LastModify";
		public static final String BACKUP_DATE = "BackupDate";
		
		public static final String PLAY_LIST_TYPE = "PlaylistType";
	}
	
	public static final class Song {
		public static final String ID = "Id";
		public static final String TITLE = "Title";
		public static final String ARTIST = "Artist";
		public static final String ALBUM = "Album";
		
		public static final String COVER = "Cover";
		public static final String LINK = "Link";
		public static final String LRC_LINK = "LrcLink";
		
		public static final String LAST_MODIFY = "LastModify";
		
		public static final String TAGS = "Tags";
		public static final String MIME_TYPE = "MimeType";
		public static final String LAST_PLAY_DATE = "LastPlayDate";
		public static final String PLAY_COUNT = "PlayCount";
		public static final String PLAYLIST = "Playlist";
		public static final String LRC_PATH = "LrcPath";
		public static final String FILE_PATH = "FilePath";
		/**
		 * Carries the enum constant name of a song's search source. The client writes it with
		 * name() on upload and reads it back with valueOf only when the string matches a constant.
		 */
		public static final String SEARCH_SOURCE = "SearchSource";
	}

	public static final class BackupResult {
		public static final String BACKUP_ID = "BackupId";
		public static final String RESULT = "Result";
		public static final String RESULT_CODE = "ResultCode";
		
	}

	/**
	 * Read from every post reply. A missing RESULT counts as success and a missing RESULT_CODE as
	 * 200.
	 */
	public static final class Result {
		public static final String RESULT = "Result";
		public static final String RESULT_CODE = "ResultCode";
	}
	
	public static final class Keyword {
		public static final String KEYWORD = "Keyword";
		public static final String LAST_SEARCH_DATE = "LastSearchDate";
		public static final String SEARCH_COUNT = "SearchCount";
	}
	
	/**
	 * Keys of each object in the song statistics upload array, with one object per item of the
	 * list passed in.
	 */
	public static class SongStatisticData {
		public static final String SONG_ID = "SongId";
		public static final String SONG_TITLE = "SongTitle";
		public static final String LINK = "Link";
		public static final String EXPIRED_LINK = "ExpiredLink";
	}
}
