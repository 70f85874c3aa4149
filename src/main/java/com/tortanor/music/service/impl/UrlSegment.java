/*
 * Holds the path segments and query parameter names from which the client builds each web service
 * URL. Path segments are appended in order and query names are paired with values through the
 * builder. For example, a search appends m, keyword and search, then adds the keyword query.
 */
package com.tortanor.music.service.impl;

public final class UrlSegment {

	public static final class Path {

		/**
		 * Every request the client builds starts with this segment.
		 */
		public final static String M = "m";
		public static final String PLAYLIST = "playlist";
		
		public final static String BACKUP = "backup";
		public final static String RESTORE = "restore";
		public static final String A = "a";
		public static final String KEYWORD = "keyword";
		public static final String GET = "get";
		public static final String RECORD = "record";
		
		public static final String TOPSONGS = "topSongs";
		public static final String RECOMMENDATION = "recommendation";
		public static final String BY_CATEGORY = "byCategory";
		public static final String BY_TYPE = "byType";
		public static final String RECOMMENDATION_LIST = "recommendationList";
		public static final String SONGLIST = "songlist";
		public static final String PLAYLIST_TITLE = "playlistTitle";
		/**
		 * The client selects a playlist's songs with the PLAYLIST_ID query under the songlist
		 * path, not with this segment.
		 */
		public static final String PLAYLIST_ID = "playlistId";
		public static final String SEARCH = "search";
		
		public static final String UPLOAD_SONGS = "uploadSongs";
	}

	public static final class Query {
		
		public static final String USER_ID = "userid";
		public static final String TOKEN = "token";
		public static final String API_KEY = "apikey";
		public static final String TIME_STAMP = "t";	
		
		public final static String PLAYLIST = "playlist";
		public static final String COUNT = "count";
		/**
		 * The client fills this with the user id passed to each call.
		 */
		public static final String LOCATION = "location";
		public static final String CATEGORY = "category";
		public static final String TYPE = "type";
		public static final String SIZE = "size";
		public static final String START_INDEX = "startIndex";
		public static final String PLAYLIST_ID = "playlistId";
		public static final String SONGS_SIZE = "songsSize";
		public static final String KEYWORD = "keyword";
	}
}
