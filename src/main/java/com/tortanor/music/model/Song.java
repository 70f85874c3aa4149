/*
 * Carries one song's metadata together with runtime play and download state, and defines the songs
 * table. A song can belong to several playlists through a list of playlist ids, and setPlayListId
 * derives the favorite flag from membership in PlayList.ID_FAVORITES. It is passed around as a
 * Parcelable: writeToParcel and the Parcel constructor must write and read the same fields in the
 * same order. Identity for equals and hashCode is the id alone. For playback, the local file path
 * wins over the link when it is set.
 */
package com.tortanor.music.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Song implements Parcelable {

	/**
	 * Values for the play state field; the class stores them as given without checking the range.
	 */
	public static final int PLAYING_NOT_START = 0;
	public static final int PLAYING_ON_GOING = 1;
	public static final int PLAYING_PAUSED = 2;
	public static final int PLAYING_BUFFERING = 3;

	public static final int DOWNLOAD_NOT_START = 0;
	public static final int DOWNLOAD_ON_GOING = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_FAILED = 3;

	/**
	 * Values for mSongsType and the songs_type column, whose default is SONGS_TYPE_LOCAL.
	 */
	public static final int SONGS_TYPE_LOCAL = 1;
	public static final int SONGS_TYPE_ONLINE = 2;

	private static final long serialVersionUID = -4417503304133987182L;
	public static final String TABLE_SONGS = "songs";

	public static final String UNKNOWN_ARTIST = "Unknown Artist";
	public static final String UNKNOWN_ALBUM = "Unknown Album";

	public static final String COLUMN_ID = "songs_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ARTIST_ID = "artist_id";
	public static final String COLUMN_ALBUM_ID = "album_id";
	public static final String COLUMN_LASTMODIFY = "lastmodify"; // Store as long
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_MIME_TYPE = "mime_type";
	public static final String COLUMN_TAGS = "tags";
	public static final String COLUMN_LINK = "link";
	public static final String COLUMN_COVER_LINK = "cover_link";
	public static final String COLUMN_LRC_LINK = "lrc_link";
	public static final String COLUMN_LRC_PATH = "lrc_path";
	public static final String COLUMN_FILE_PATH = "file_path";
	public static final String COLUMN_PLAY_COUNT = "play_count";
	public static final String COLUMN_LAST_PLAY_DATE = "last_play_date";
	public static final String COLUMN_SONGS_TYPE = "songs_type";

	public static Uri SONGS_URI = null;

	/**
	 * Id
	 */
	private long id = -1;

	/**
	 * List, a song can be in more playlist
	 */
	private List<Long> playListIds = new ArrayList<Long>();

	/**
	 * Title of the song
	 */
	private String title;

	/**
	 * No default for artist, just a full text
	 */
	private String artist;

	/**
	 * No default for album, just a full text
	 */
	private String album;

	/**
	 * Last modify of the song info
	 */
	private long lastmodify = 0;

	/**
	 * Category
	 */
	private String category;

	/**
	 * Mime type audio/mp3,...
	 */
	private String mimeType;

	/**
	 * Tags
	 */
	private String tags;

	/**
	 * Media link, link for download, link for play
	 */
	private String link;

	/**
	 * Cover link to the media link
	 */
	private String coverLink;

	/**
	 * Lrc link to the media link
	 */
	private String lrcLink;

	/**
	 * Lrc path stored in card
	 */
	private String lrcPath;

	/**
	 * Card storage link
	 */
	private String filePath;

	/**
	 * Written with writeValue and read back with readValue, so its runtime type must be one that
	 * Parcel can write as a value.
	 */
	private SearchSource mSearchSource;

	/**
	 * Play count
	 */
	private int playCount;

	/**
	 * Last play date
	 */
	private long lastPlayDate;

	/**
	 * Play state
	 */
	private int mPlayState = PLAYING_NOT_START;

	/**
	 * Download state 0 Not start 1 Ongoing 2 Finish 3 Failed
	 */
	private int mDownloadState = DOWNLOAD_NOT_START;

	/**
	 * artistId
	 */
	private long artistId;

	/**
	 * albumId
	 */
	private long albumId;

	/**
	 * is favorite song or not
	 */
	private boolean isFavorites = false;

	/**
	 * Not written to the parcel, so a copy made through CREATOR has a null year.
	 */
	private String mYear;

	private int mSongsType;

	public Song() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one must be
	 * mirrored in the other or every later field shifts. The playlist ids are not in the parcel
	 * and keep the empty list from the field initializer.
	 */
	public Song(Parcel in) {

		id = in.readLong();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		lastmodify = in.readLong();
		category = in.readString();
		mimeType = in.readString();
		tags = in.readString();
		link = in.readString();
		coverLink = in.readString();
		lrcLink = in.readString();
		lrcPath = in.readString();
		filePath = in.readString();
		mSearchSource = (SearchSource) in.readValue(null);
		playCount = in.readInt();
		lastPlayDate = in.readLong();
		artistId = in.readLong();
		albumId = in.readLong();
		// The flag travels as a boolean array, so the array read into must have the written
		// length, 1.
		boolean[] isFavoritesArray = new boolean[1];
		in.readBooleanArray(isFavoritesArray);
		this.isFavorites = isFavoritesArray[0];
		mPlayState = in.readInt();
		mDownloadState = in.readInt();

		mSongsType = in.readInt();
	}

	public Song(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}

	public Song(String title, String artist, String album, String link) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.link = link;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to either list are shared. The
	 * favorite flag becomes true if any id equals PlayList.ID_FAVORITES (100); a null or empty
	 * list clears it, and a non-empty list without 100 leaves it as it was. For example, [200,
	 * 100] sets it to true.
	 */
	public void setPlayListId(List<Long> playListId) {
		this.playListIds = playListId;

		if (playListIds != null && playListIds.size() > 0) {
			for (int i = 0; i < playListIds.size(); i++) {
				if (playListIds.get(i).longValue() == PlayList.ID_FAVORITES) {
					isFavorites = true;
				}
			}
		} else {
			isFavorites = false;
		}
	}

	/**
	 * Merges ids into the current list, skipping ones already present (compared with Long.equals),
	 * so [100, 200] plus [200, 300] gives [100, 200, 300]. When the current list is null, the
	 * given list itself is adopted. Unlike setPlayListId, this does not update the favorite flag.
	 */
	public void addPlayListId(List<Long> newPlayListId) {
		if (this.playListIds != null) {
			if (newPlayListId != null) {
				int size = newPlayListId.size();
				for (int i = 0; i < size; i++) {

					Long currentId = newPlayListId.get(i);

					if (!this.playListIds.contains(currentId)) {

						this.playListIds.add(currentId);

					}

				}
			}
		} else {
			this.playListIds = newPlayListId;
		}
	}

	/**
	 * Wraps the single id in a one-element list and applies the merging rules of the list
	 * overload.
	 */
	public void addPlayListId(long id) {
		List<Long> ids = new ArrayList<Long>();
		ids.add(id);
		addPlayListId(ids);
	}

	public int getPlayState() {
		return mPlayState;
	}

	public void setPlayState(int playState) {
		mPlayState = playState;
	}

	public int getSongsType() {
		return mSongsType;
	}

	public void setSongsType(int songsType) {
		mSongsType = songsType;
	}

	public int getDownloadState() {
		return mDownloadState;
	}

	public void setDownloadState(int state) {
		mDownloadState = state;
	}

	public List<Long> getPlayListId() {
		return playListIds;
	}

	public SearchSource getSearchSource() {
		return mSearchSource;
	}

	public void setSearchSource(SearchSource searchSource) {
		mSearchSource = searchSource;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getArtist() {
		return artist;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album;
	}

	public void setLastmodify(long modify) {
		this.lastmodify = modify;
	}

	public long getLastmodify() {
		return lastmodify;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setMimeType(String type) {
		this.mimeType = type;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTags() {
		return tags;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	public void setCoverLink(String coverLink) {
		this.coverLink = coverLink;
	}

	public String getCoverLink() {
		return coverLink;
	}

	public void setLrcLink(String lrcLink) {
		this.lrcLink = lrcLink;
	}

	public String getLrcLink() {
		return lrcLink;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setLastPlayDate(long lastPlayDate) {
		this.lastPlayDate = lastPlayDate;
	}

	public long getLastPlayDate() {
		return lastPlayDate;
	}

	public void setLrcPath(String path) {
		this.lrcPath = path;
	}

	public String getLrcPath() {
		return lrcPath;
	}

	public String retrieveLink() {
		return this.link;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getAlbumId() {
		return albumId;
	}

	/**
	 * No file descriptors are written to the parcel, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Two songs are equal exactly when their ids match, whatever their other fields hold; two
	 * unsaved songs, both with the default id -1, compare equal.
	 */
	@Override
	public boolean equals(Object o) {

		boolean isEquals = false;

		if (o != null) {
			if (o instanceof Song) {
				Song songObject = (Song) o;
				isEquals = songObject.getId() == getId();
			}
		}

		return isEquals;
	}

	/**
	 * Derived from the id only, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(getId()).hashCode();
	}

	/**
	 * Return the play url, if have file path then return file path for files
	 * 
	 * @return File path if have, otherwise online path.
	 */
	public String getPlayUrl() {
		return TextUtils.isEmpty(filePath) ? link : filePath;
	}

	/**
	 * Compares play URLs, so two songs match when both resolve to the same local path, or to the
	 * same link when neither has a file path. A null song or an empty URL on either side gives
	 * false rather than matching two empty values.
	 */
	public boolean isCurrentPlayingSong(Song playingSong) {
		if (playingSong == null
				|| TextUtils.isEmpty(playingSong.getPlayUrl())
				|| TextUtils.isEmpty(getPlayUrl())) {
			return false;
		}
		return getPlayUrl().equals(playingSong.getPlayUrl());
	}

	/**
	 * Joins artist and title with a hyphen, e.g. artist A and title T give "A-T"; a null part
	 * appears as the text "null".
	 */
	public String generateSaveFileName() {
		return artist + "-" + title;
	}

	/**
	 * filePath must be set, because a null path makes the File constructor throw
	 * NullPointerException. The result of delete is not returned to the caller.
	 */
	public void deleteSavedFile() {
		File file = new File(filePath);
		file.delete();
	}

	public String getYear() {
		return mYear;
	}

	public void setYear(String year) {
		mYear = year;
	}

	/**
	 * Changes only this object; nothing here writes the play_count column.
	 */
	public void increasePlayCount() {
		playCount++;
	}

	/**
	 * A null or empty path gives false before any file lookup; otherwise the result is whether the
	 * file exists on disk at the moment of the call.
	 */
	public boolean existInFile() {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}

		File file = new File(filePath);
		return file.exists();
	}

	public boolean isFavorites() {
		return isFavorites;
	}

	public void setIsFavorites(boolean isFavorites) {
		this.isFavorites = isFavorites;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeLong(id);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeLong(lastmodify);
		out.writeString(category);
		out.writeString(mimeType);
		out.writeString(tags);
		out.writeString(link);
		out.writeString(coverLink);
		out.writeString(lrcLink);
		out.writeString(lrcPath);
		out.writeString(filePath);
		out.writeValue(mSearchSource);
		out.writeInt(playCount);
		out.writeLong(lastPlayDate);
		out.writeLong(artistId);
		out.writeLong(albumId);
		// Written as a one-element array to match the read in the Parcel constructor.
		out.writeBooleanArray(new boolean[] { isFavorites });
		out.writeInt(mPlayState);
		out.writeInt(mDownloadState);
		out.writeInt(mSongsType);

	}

	/**
	 * Required by Parcelable; rebuilds each Song through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		@Override
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}

		@Override
		public Song[] newArray(int size) {
			return new Song[size];
		}
	};

	/**
	 * Artist and album are stored only as ids. The text artist and album, year, play state,
	 * download state, playlist ids and favorite flag have no column. The key column is songs_id,
	 * not _id. When a row is inserted without them, play_count and last_play_date get 0 and
	 * songs_type gets SONGS_TYPE_LOCAL (1).
	 */
	public static void createTableSongs(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE IF NOT EXISTS " + "songs" + "("
				+ Song.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Song.COLUMN_TITLE + " TEXT," + Song.COLUMN_ARTIST_ID
				+ " INTEGER," + Song.COLUMN_ALBUM_ID + " INTEGER,"
				+ Song.COLUMN_LASTMODIFY + " INTEGER," + Song.COLUMN_CATEGORY
				+ " TEXT," + Song.COLUMN_MIME_TYPE + " TEXT," + Song.COLUMN_TAGS
				+ " TEXT," + Song.COLUMN_LINK + " TEXT," + Song.COLUMN_COVER_LINK
				+ " TEXT," + Song.COLUMN_LRC_LINK + " TEXT," + Song.COLUMN_LRC_PATH
				+ " TEXT," + Song.COLUMN_FILE_PATH + " TEXT,"
				+ Song.COLUMN_PLAY_COUNT + " INTEGER DEFAULT 0,"
				+ Song.COLUMN_LAST_PLAY_DATE + " INTEGER DEFAULT 0,"
				+ Song.COLUMN_SONGS_TYPE + " INTEGER DEFAULT "+ Song.SONGS_TYPE_LOCAL +")");

	}

}
