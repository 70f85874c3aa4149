/*
 * Wraps the app's music content provider behind one shared instance, turning Song, PlayList,
 * Artists, Albums, PlayListType and SongStatisticData objects into ContentValues and turning
 * cursor rows back into those objects. Songs reference artist and album rows by id, and playlist
 * membership is kept separately in songs_belong as pairs of song id and playlist id. So most song
 * writes first resolve or create the artist and album rows, then write the song, then add a
 * membership. Removing an online or local song clears that flag in songs_type and deletes the row
 * only when the other flag is not set. init must run once with a Context before getInstance is
 * called.
 */
package com.tortanor.music.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tortanor.music.model.Albums;
import com.tortanor.music.model.Artists;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.PlayListType;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.SongsBelong;
import com.tortanor.music.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Every query and write goes through the ContentResolver of mContext, which is inherited from
 * AbstractDataManager; this class keeps no cached rows of its own.
 */
public class TableManager extends AbstractDataManager {

	// songs_type is a bit mask: 1 = local, 2 = online
	private static final String LOCAL_SELECTION = "songs.songs_type & 1!=0";
    private static final String ONLINE_SELECTION = "songs.songs_type & 2!=0";
	/**
	 * Besides the song-type bit, these conditions tie songs to artists, albums and songs_belong
	 * rows, so they only fit a URI whose query spans all four tables, such as PLAYLIST_SONG_URL.
	 */
	private static final String PLAYLIST_LOCAL_SONG_SELECTION = "songs.artist_id=artists.artists_id AND songs.album_id=albums.albums_id"
            + " and songs.songs_type & 1!=0"
            + " and songs_belong.songs_id = songs.songs_id";
    private static final String PLAYLIST_ONLINE_SONG_SELECTION = "songs.artist_id=artists.artists_id AND songs.album_id=albums.albums_id"
            + " and songs.songs_type & 2!=0"
            + " and songs_belong.songs_id = songs.songs_id";


    /**
     * The same artist and album join without songs_belong, used with SONG_INFO_URI and
     * ARTISTS_SONG_URI so that artist and album names come back beside the song columns.
     */
    private static final String ONLINE_SONG_INFO_SELECTION = "songs.artist_id=artists.artists_id AND songs.album_id=albums.albums_id"
            + " and songs.songs_type & 2!=0";

    private static final String LOCAL_SONG_INFO_SELECTION = "songs.artist_id=artists.artists_id AND songs.album_id=albums.albums_id"
            + " and songs.songs_type & 1!=0";

    private static final String SONG_INFO_SELECTION = "songs.artist_id=artists.artists_id AND songs.album_id=albums.albums_id";
    /**
     * 72 hours, computed as 72 × 3600 × 1000 = 259,200,000 ms. The product fits in an int, so the
     * int arithmetic cannot overflow before the value widens to long.
     */
    private static final long EXPIRED_DAYS_TIME_MILLS = 72 * 3600 * 1000;

    /**
     * Order matters: cursorToSong reads columns by position through the PROJECTION_*_INDEX
     * constants, so adding or reordering an entry here means shifting the matching constants.
     */
    private static final String[] SONG_INFO_PROJECTION = new String[] {
            "songs.songs_id",             //index 0
            "songs.title",                //index 1
            "artists.artists_name",       //index 2
            "albums.albums_name",         //index 3
            "songs.lastmodify",           //index 4
            "songs.category",             //index 5
            "songs.mime_type",            //index 6
            "songs.tags",                 //index 7
            "songs.link",                 //index 8
            "songs.cover_link",           //index 9
            "songs.lrc_link",             //index 10
            "songs.lrc_path",             //index 11
            "songs.file_path",            //index 12
            "songs.play_count",           //index 13
            "songs.last_play_date",       //index 14
            "songs.songs_type",           //index 15
            "songs.artist_id",            //index 16
            "songs.album_id",             //index 17
    };
    
    /**
     * Positions into SONG_INFO_PROJECTION; each must equal the index written beside its column
     * there.
     */
    public static final int PROJECTION_ID_INDEX = 0;
    public static final int PROJECTION_TITLE_INDEX = 1;
    public static final int PROJECTION_ARTIST_INDEX = 2;
    public static final int PROJECTION_ALBUM_INDEX = 3;
    public static final int PROJECTION_LASTMODIFY_INDEX = 4;
    public static final int PROJECTION_CATEGORY_INDEX = 5;
    public static final int PROJECTION_MIME_TYPE_INDEX = 6;
    public static final int PROJECTION_TAGS_INDEX = 7;
    public static final int PROJECTION_LINK_INDEX = 8;
    public static final int PROJECTION_COVER_LINK_INDEX = 9;
    public static final int PROJECTION_LRC_LINK_INDEX = 10;
    public static final int PROJECTION_LRC_PATH_INDEX = 11;
    public static final int PROJECTION_FILE_PATH_INDEX = 12;
    public static final int PROJECTION_PLAY_COUNT_INDEX = 13;
    public static final int PROJECTION_LAST_PLAY_DATE_INDEX = 14;
    public static final int PROJECTION_SONGS_TYPE_INDEX = 15;
    public static final int PROJECTION_ARTIST_ID_INDEX = 16;
    public static final int PROJECTION_ALBUM_ID_INDEX = 17;
    
    public static final String[] PLAYLIST_PROJECTION = {
        "_id",          //index 0
        "backup_id",    //index 1
        "title",        //index 2
        "description",  //index 3
        "type",         //index 4
        "category",     //index 5
        "lastmodify",   //index 6
        "cover_link",   //index 7
        "cover_id",     //index 8
        "songs_count",  //index 9
        "songs_link",   //index 10
    };
    
    /**
     * cursorToPlayList reads by these positions, while the playlist queries here pass a null
     * projection, so the positions must also agree with the column order the provider returns for
     * the playlist table.
     */
    public static final int PLAYLIST_ID_INDEX = 0;
    public static final int PLAYLIST_BACKUP_ID_INDEX = 1;
    public static final int PLAYLIST_TITLE_INDEX = 2;
    public static final int PLAYLIST_DESCRIPTION_INDEX = 3;
    public static final int PLAYLIST_TYPE_INDEX = 4;
    public final static int PLAYLIST_CATEGORY_INDEX = 5;
    public static final int PLAYLIST_LASTMODIFY_INDEX = 6;
    public static final int PLAYLIST_COVER_LINK_INDEX = 7;
    public static final int PLAYLIST_COVER_ID_INDEX = 8;
    public static final int PLAYLIST_SONGS_COUNT_INDEX = 9;
    public static final int PLAYLIST_SONGS_LINK_INDEX = 10;
	
	/**
	 * Upper bound on the number of ids queryMostPlayList returns.
	 */
	private static final int MOST_PLAY_COUNT = 10;
	/**
	 * Set by the first init call and returned by getInstance afterwards; nothing here clears it.
	 */
	private static TableManager sInstance;

	private TableManager(Context context) {
		super(context);
		// The authority found for MusicContentProvider is handed to MusicContentProvider.init
		// here, before this instance can issue any query.
		String authority = getAuthority(context, MusicContentProvider.class);
		MusicContentProvider.init(authority);
	}
	
	public static TableManager getInstance(){
		// Throws instead of creating the instance, because getInstance has no Context to build
		// one; callers fail until init has run.
		if (sInstance == null){
			throw new IllegalArgumentException("Please call init first.");
		}
		return sInstance;
	}
	
	public static TableManager init(Context context) {
		// Only the first call builds the instance; later calls ignore their Context and return the
		// same object.
		if (sInstance == null){
			sInstance = new TableManager(context);
		}
		return sInstance;
	}

    /**
     * 查询本地歌手列表
     */
	public List<Artists> queryLocalAllArtists() {
		List<Artists> artistList = new ArrayList<Artists>();
		Artists artists;
		final Cursor cursor = mContext.getContentResolver().query(Artists.ARTISTS_URI,
				null, null, null,
				"artists_name" + " " + "DESC");
		// Artist rows come back ordered by name descending. Those with no local songs are dropped
		// because cursorToArtist returns null for them, and each artist row costs one extra count
		// query.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				artists = cursorToArtist(cursor);
				if (artists != null){
					artistList.add(artists);
				}
			}
			cursor.close();
			return artistList;
		}
		return artistList;
	}
	
    /**
     * Counts the artist's songs that have the local bit, using a second query on the songs table.
     * A count of zero gives null, so only artists with local songs are listed, with that count as
     * songsCount; an artist with two online-only songs and one local song gets a count of 1.
     */
    private Artists cursorToArtist(Cursor cursor) {
    	Artists artists = null;
    	
    	// 获取该歌手的所有歌曲
    	long artistId = cursor.getLong(cursor.getColumnIndex("artists_id"));
    	int songCount = 0;
    	Cursor songCursor = mContext.getContentResolver().query(Song.SONGS_URI, null, "artist_id=" + artistId 
    			+ " and " + LOCAL_SELECTION, null, null);
    	if (songCursor != null) {
    		songCount = songCursor.getCount();
    		songCursor.close();
    	}
    	
    	if (songCount > 0) {
    		artists = new Artists();
    		artists.setId(artistId);
    		artists.setName(cursor.getString(cursor.getColumnIndex("artists_name")));
    		artists.setSongsCount(songCount);
    	}
    	
    	return artists;
    }

    
    /**
     * 查询一个歌手下的所有歌曲
     */
    public List<Song> queryLocalSongsByArtistId(long artistId) {
    	List<Song> songs = new ArrayList<Song>();
		// Rows are limited to the local bit and the given artist, joined so that the artist and
		// album names fill indices 2 and 3, and sorted by title descending.
		final Cursor cursor = mContext.getContentResolver().query(MusicContentProvider.ARTISTS_SONG_URI,
                SONG_INFO_PROJECTION,
                LOCAL_SONG_INFO_SELECTION + " and songs.artist_id=" + artistId,
                null,
                "title" + " " + "DESC");
    	if(cursor != null) {
    		while(cursor.moveToNext()) {
    			songs.add(cursorToSong(cursor));
    		}
    		cursor.close();
    		return songs;
    	}
    	return songs;
    }
			
   
    /**
     * 查询所有本地歌曲
     */
    public List<Song> queryLocalAllSongs() {
        List<Song> songList = new ArrayList<Song>();
        // No sort order is requested; only rows with the local bit are returned, with artist and
        // album names joined in.
        final Cursor cursor = mContext.getContentResolver().query(MusicContentProvider.SONG_INFO_URI,
        		SONG_INFO_PROJECTION,
        		LOCAL_SONG_INFO_SELECTION,
        		null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songList.add(cursorToSong(cursor));
            }
            cursor.close();
            return songList;
        }
        return songList;
    }
    
    /**
     * 查询一个列表中的所有歌曲
     */
    public List<Song> queryLocalSongsByPlayListId(long playlistId) {
        List<Song> songList = new ArrayList<Song>();
        // The membership join keeps only songs linked to playlistId in songs_belong, and the
        // local-bit condition leaves out members of the playlist that are only online.
        final Cursor cursor = mContext.getContentResolver().query(MusicContentProvider.PLAYLIST_SONG_URL, SONG_INFO_PROJECTION,
        		PLAYLIST_LOCAL_SONG_SELECTION + " and play_list_id = " + playlistId,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
            	songList.add(cursorToSong(cursor));
            }
            cursor.close();
            return songList;
        }
        return songList;
    }
			
	
	/**
	 * 查询最近播放列表
	 */
	public List<Song> queryRecentPlayList() {
		List<Song> songsList = new ArrayList<Song>();
		// Only songs_id is fetched, so each returned Song carries just its id. Rows are songs
		// played after the cutoff from getTimeInterval, newest first, whether local or online. For
		// example, at now = 1,000,259,200,000 the cutoff is 1,000,000,000,000, so a song last
		// played at 999,999,999,999 is left out.
		final Cursor cursor = mContext.getContentResolver().query(Song.SONGS_URI,
				new String[] {"songs_id"},
				"last_play_date>" + getTimeInterval(), null,
				"last_play_date DESC");
		if (cursor != null) {
			while(cursor.moveToNext()) {
				Song song = new Song();
				song.setId(cursor.getLong(0));
				songsList.add(song);
			}
			cursor.close();
			return songsList;
		}
		return songsList;
	}


	/**
	 * Returns at most MOST_PLAY_COUNT ids of songs played at least once, highest play count first;
	 * each Song holds only its id.
	 */
	public List<Song> queryMostPlayList() {
		List<Song> songsList = new ArrayList<Song>();
		final Cursor cursor = mContext.getContentResolver().query(Song.SONGS_URI,
				new String[] {"songs_id"},
				"play_count>0", null,
				"play_count DESC");
		if (cursor != null) {
			// moveToNext is evaluated before the bound check, so on the eleventh pass the cursor
			// advances once more, but the loop stops before reading that row.
			for(int i = 0; cursor.moveToNext() && (i < MOST_PLAY_COUNT); i++) {
				Song song = new Song();
				song.setId(cursor.getLong(0));
				songsList.add(song);
			}
			cursor.close();
		}				
		
		return songsList;
	}

	/**
	 * 得到3天前的时间戳
	 */
	private long getTimeInterval() {
		// Cutoff used by queryRecentPlayList: the current time minus 72 hours.
		return System.currentTimeMillis() - EXPIRED_DAYS_TIME_MILLS;
	}
	
	
	/**
	 * 通过路径查询本地歌曲
	 */
	public Song queryLocalSongByPath(String path) {
		Song song = null;
		// A null or empty path returns null without querying. Otherwise the path is bound as a
		// selection argument, and only the first local match is turned into a Song.
		if (!TextUtils.isEmpty(path)) {
			final Cursor cursor = mContext.getContentResolver().query(MusicContentProvider.SONG_INFO_URI,
	        		SONG_INFO_PROJECTION,
	        		"file_path=? and " + LOCAL_SONG_INFO_SELECTION,
	        		new String[]{path}, null);
	        if (cursor != null) {
	            if (cursor.moveToFirst()) {
	                song = cursorToSong(cursor);
	            }
	            cursor.close();
	        }
		}
		
		return song;
	}

    /**
     * Same lookup as queryLocalSongByPath, but keyed on the link column; a null or empty link
     * returns null without querying.
     */
    public Song queryLocalSongByLink(String link) {
        Song song = null;
        if (!TextUtils.isEmpty(link)){
            final Cursor cursor = mContext.getContentResolver().query(MusicContentProvider.SONG_INFO_URI,
                    SONG_INFO_PROJECTION,
                    "link=? and " + LOCAL_SONG_INFO_SELECTION,
                    new String[]{link}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    song = cursorToSong(cursor);
                }
                cursor.close();
            }
        }
        return song;
    }

    /**
     * 本地是否有歌曲
     */
	public boolean hasLocalSongs() {
		// Any songs row with the local bit makes this true; a null cursor counts as no songs.
		boolean result = false;
		
		Cursor cursor = mContext.getContentResolver()
				.query(Song.SONGS_URI, null, LOCAL_SELECTION, null, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				result = true;
			}
			cursor.close();
		}
		
		return result;
	}
    

	/**
	 * 通过列表ID删除歌曲
	 */
	public boolean deleteOneLocalSongByPlaylistId(long songs_id, long play_list) {
		// Removes only the membership pair; the song row and its type flags stay. Returns true
		// only when at least one pair was deleted.
		boolean result = false;
		int deleteCnt = mContext.getContentResolver().delete(SongsBelong.SONGS_BELONG_URI,
				"play_list_id=" + play_list + " and songs_id=" + songs_id, null);
		if (deleteCnt > 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Primary-key lookup on the playlist table; returns null when no row matches.
	 */
	public PlayList queryPlaylistById(long id) {
		PlayList playList = null;
		final Cursor cursor = mContext.getContentResolver().query(PlayList.PLAYLIST_URI, null, "_id=" + id, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				playList = cursorToPlayList(cursor);
			}
			cursor.close();
		}
		
		return playList;
	}
	
	/**
	 * A null or empty type returns an empty list without querying; matches are ordered by
	 * lastmodify, oldest first.
	 */
	public List<PlayList> queryPlaylistByType(String playListType) {
		ArrayList<PlayList> list = new ArrayList<PlayList>();
		if (!TextUtils.isEmpty(playListType)) {
			final Cursor cursor = mContext.getContentResolver().query(PlayList.PLAYLIST_URI, null, "type=?",
					new String[]{playListType}, "lastmodify" + " " + "ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(cursorToPlayList(cursor));
				}
				cursor.close();
				return list;
			}
		}
		
		return list;
	}
	
	/**
	 * Exact title match on the first row only; a null or empty title returns null without
	 * querying.
	 */
	public PlayList queryPlaylistByTitle(String title) {
		PlayList playList = null;
		if (!TextUtils.isEmpty(title)) {
			final Cursor cursor = mContext.getContentResolver().query(PlayList.PLAYLIST_URI, null, "title=?",
					new String[]{title}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					playList = cursorToPlayList(cursor);
				}
				cursor.close();
			}
		}
		
		return playList;
	}
	
	/**
	 * Returns the new row id parsed from the last segment of the returned URI, narrowed to int.
	 * Returns -1 when playList is null or the insert gives no URI.
	 */
	public int insertPlaylist(PlayList playList) {
		int playListId = -1;
		if (playList != null) {
			ContentValues values = formatPlayListToContentValuesIgnoreId(playList);
			Uri uri = mContext.getContentResolver().insert(PlayList.PLAYLIST_URI, values);
			if (uri != null) {
				playListId = Integer.valueOf(uri.getLastPathSegment());
			}
		}
		
		return playListId;
	}

	/**
	 * Artist and album ids are resolved first because formatSongToContentValuesIgnoreId writes
	 * artist_id and album_id from the song. The online bit is ORed in, so an existing local bit
	 * survives. No lookup for an existing row is made, so each call inserts a songs row. On
	 * success the new id is written into song and a membership with playListId is added; a null
	 * URI skips both.
	 */
	public void insertOnlineSongAndToPlaylist(Song song, long playListId){
		if (song != null){
			song = updateArtistAndAlbum(song);
			song.setSongsType(song.getSongsType() | Song.SONGS_TYPE_ONLINE);
			ContentValues values = formatSongToContentValuesIgnoreId(song);
			Uri uri = mContext.getContentResolver().insert(Song.SONGS_URI, values);
			if (uri != null){
				final long songId = ContentUris.parseId(uri);
				song.setId(songId);
				insertSongsBelong(songId, playListId);
			}
		}
	}

	/**
	 * Same steps as insertOnlineSongAndToPlaylist, but it ORs in the local bit, keeping any online
	 * bit already set on the song.
	 */
	public void insertLocalSongAndToPlaylist(Song song, long playListId){
		if (song != null){
			song = updateArtistAndAlbum(song);
			song.setSongsType(song.getSongsType() | Song.SONGS_TYPE_LOCAL);
			ContentValues values = formatSongToContentValuesIgnoreId(song);
			Uri uri = mContext.getContentResolver().insert(Song.SONGS_URI, values);
			if (uri != null){
				final long songId = ContentUris.parseId(uri);
				song.setId(songId);
				insertSongsBelong(songId, playListId);
			}
		}

	}

	/**
	 * Matches backup_id rather than _id and uses only the first matching row.
	 */
	public PlayList queryTablePlaylistByBackupId(long backupPlayListId) {
		PlayList playList = null;
		Cursor cursor = mContext.getContentResolver().query(PlayList.PLAYLIST_URI,
				null, "backup_id=" + backupPlayListId, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				playList = cursorToPlayList(cursor);
			}
			cursor.close();
		}
		return playList;
	}
	
	/**
	 * Rewrites every column except _id, matched by the object's id, and stamps lastmodify with the
	 * current time. Type and category stay as stored when they are null on the object.
	 */
	public void updateTablePlaylist(PlayList playList) {
		if (playList != null) {
			ContentValues values = formatPlayListToContentValuesIgnoreId(playList);
			long id = playList.getId();
			mContext.getContentResolver().update(PlayList.PLAYLIST_URI, values, "_id=?",
					new String[]{String.valueOf(id)});
		}
	}

    /**
     * Each playlist of the type is removed together with its memberships. A null type or no
     * matching playlist returns true; any failed deletion gives false.
     */
    public boolean deletePlayListByType(String playListType){
        boolean isSuccess = true;
        if (playListType != null){
            List<PlayList> playListList = queryPlaylistByType(playListType);
            for (int i = 0; i < playListList.size(); i++){
                PlayList playList = playListList.get(i);
                // The &= evaluates deletePlaylistById on every pass, so one failure does not stop
                // the later playlists from being deleted.
                isSuccess &= deletePlaylistById(playList.getId());
            }
        }
        return isSuccess;
    }

    /**
     * For each playlist of the category, this drops its online songs through deleteOnlineSong and
     * then its remaining memberships; the playlist rows themselves are kept. A null category
     * returns true. Online-only songs lose every membership inside deleteOnlineSong, so a playlist
     * made only of such songs leaves nothing for deleteSongsBelongByPlaylistId, and the result is
     * false.
     */
    public boolean deletePlayListByCategory(PlayListCategory category){
        boolean isSuccess = true;
        if (category != null){
            List<PlayList> playListList = queryPlaylistByCategory(category);
            for (int i = 0; i < playListList.size(); i++){
                PlayList playList = playListList.get(i);
                boolean deleteSongSuccess = deleteOnlineSongsByPlaylistId(playList.getId());
                boolean deleteSongsBelongListSuccess = deleteSongsBelongByPlaylistId(playList.getId());
                if (!deleteSongsBelongListSuccess || !deleteSongSuccess){
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }

    /**
     * The category is matched by its enum name, and results are ordered by title descending; a
     * null category gives an empty list.
     */
    public List<PlayList> queryPlaylistByCategory(PlayListCategory category) {
        ArrayList<PlayList> list = new ArrayList<PlayList>();
        if (category != null) {
            final Cursor cursor = mContext.getContentResolver().query(PlayList.PLAYLIST_URI, null, "category=?",
                    new String[]{category.name()}, "title" + " " + "DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PlayList playList = cursorToPlayList(cursor);
                    list.add(playList);
                }
                cursor.close();
                return list;
            }
        }

        return list;
    }

    /**
     * Covers only members with the online bit. Every song is attempted even after a failure, and
     * an empty playlist gives true.
     */
    public boolean deleteOnlineSongsByPlaylistId(long playListId){
        boolean isSuccess = true;
        List<Song> songList = queryOnlineSongsByPlayListId(playListId);
        for (int i = 0; i < songList.size(); i++){
            Song song = songList.get(i);
            boolean deleteSuccess = deleteOnlineSong(song);
            if (!deleteSuccess){
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Works from the songs_type carried by the Song object; the stored value is not reread. After
     * the online bit is cleared, a remaining local bit means the row is only updated. Otherwise
     * the song is removed from every playlist and its row is deleted. True when the update or
     * delete touched a row.
     */
    public boolean deleteOnlineSong(Song song){
        boolean result = false;

        if (song != null){
            final long songId = song.getId();
            int songType = song.getSongsType();
            songType = songType & ~Song.SONGS_TYPE_ONLINE;

            int deleteCnt = 0;

            // still a local song: only clear the online flag
            if ((songType & Song.SONGS_TYPE_LOCAL) != 0) {
                ContentValues values = new ContentValues();
                values.put("songs_type", songType);
                deleteCnt = mContext.getContentResolver().update(Song.SONGS_URI, values,
                        "songs_id=" + songId, null);
            }else{
                // Memberships are removed before the song row, so no songs_belong pair is left
                // pointing at a deleted song id.
                deleteSongsBelongBySongId(songId);
                deleteCnt = mContext.getContentResolver().delete(Song.SONGS_URI,
                        "songs_id=" + songId, null);
            }

            if (deleteCnt > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Mirror of queryLocalSongsByPlayListId for the online bit; a song flagged both ways appears
     * in both results.
     */
    public List<Song> queryOnlineSongsByPlayListId(long playListId){
        List<Song> songList = new ArrayList<Song>();
        final Cursor cursor = mContext.getContentResolver().query(MusicContentProvider.PLAYLIST_SONG_URL, SONG_INFO_PROJECTION,
                PLAYLIST_ONLINE_SONG_SELECTION + " and play_list_id = " + playListId,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songList.add(cursorToSong(cursor));
            }
            cursor.close();
            return songList;
        }
        return songList;
    }

    /**
     * Mirror of deleteOnlineSong. It clears the local bit and only updates the row when the online
     * bit remains; otherwise it drops all the song's memberships and then the row.
     */
    public boolean deleteLocalSong(Song song) {
        boolean result = false;

        if (song != null){
            final long songId = song.getId();
            int songType = song.getSongsType();
            songType = songType & ~Song.SONGS_TYPE_LOCAL;

            int deleteCnt = 0;

            // still an online song: only clear the local flag
            if ((songType & Song.SONGS_TYPE_ONLINE) != 0) {
                ContentValues values = new ContentValues();
                values.put("songs_type", songType);
                deleteCnt = mContext.getContentResolver().update(Song.SONGS_URI, values,
                        "songs_id=" + songId, null);
            }else{
                deleteSongsBelongBySongId(songId);
                deleteCnt = mContext.getContentResolver().delete(Song.SONGS_URI,
                        "songs_id=" + songId, null);
            }

            if (deleteCnt > 0) {
                result = true;
            }
        }
        return result;
    }

	/**
	 * Memberships are deleted first, then the playlist row. The result is true only when both
	 * deletes removed something, so an empty playlist reports false even though its row is
	 * removed.
	 */
	public boolean deletePlaylistById(long playlist_id) {
		boolean result = false;
		boolean isdeletesuccees = deleteSongsBelongByPlaylistId(playlist_id);
		
		int deletecnt = mContext.getContentResolver().delete(PlayList.PLAYLIST_URI,
				"_id = " + playlist_id, null);
		if (deletecnt > 0 && isdeletesuccees) {
			result = true;
		}
		
		return result;
	}
	
	public boolean deleteSongsBelongByPlaylistId(long playList_id) {
		boolean result = false;
		int deletecnt = mContext.getContentResolver().delete(SongsBelong.SONGS_BELONG_URI,
				"play_list_id=" + playList_id, null);
	
		if (deletecnt > 0) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Removes the song from every playlist at once; true when at least one pair existed.
	 */
	private boolean deleteSongsBelongBySongId(long songId) {
		boolean result = false;
		int deletecnt = mContext.getContentResolver().delete(SongsBelong.SONGS_BELONG_URI,
				"songs_id=" + songId, null);

		if (deletecnt > 0) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Removes a single song and playlist pair; true only when that pair existed.
	 */
	private boolean deleteSongsBelong(long songsId, long playListId) {
		boolean result = false;
		int deletecnt = mContext.getContentResolver().delete(SongsBelong.SONGS_BELONG_URI,
				"songs_id=" + songsId + " and play_list_id=" + playListId, null);

		if (deletecnt > 0) {
			result = true;
		}

		return result;
	}
		
	/**
	 * 在歌曲表里更新歌曲的专辑封面链接
	 */
	public boolean updateSongCoverLink(long songId, String coverLink) {
		boolean result = false;
		// Non-positive ids and empty links write nothing and return false.
		if (songId > 0 && !TextUtils.isEmpty(coverLink)) {
			ContentValues values = new ContentValues();
	        values.put("cover_link", coverLink);
	        int count = mContext.getContentResolver().update(Song.SONGS_URI, values,
	        		"songs_id=" + songId, null);
	        if (count > 0){
	        	result = true;
	        }
		}
		return result;
	}
			
			
	public boolean updateSongPlayDateAndPlayCount(Song song){
		boolean result = false;
		// Writes the date and count exactly as held by song; no increment happens here, and a
		// non-positive id is ignored.
		if (song != null && song.getId() > 0) {
			ContentValues values = new ContentValues();
	        values.put("last_play_date", song.getLastPlayDate());
	        values.put("play_count", song.getPlayCount());
	        int count = mContext.getContentResolver().update(Song.SONGS_URI, values,
	        		"songs_id=" + song.getId(), null);
	        if (count > 0){
	        	result = true;
	        }
			
		}
		
		return result;
	}
	
	/**
	 * 插入歌曲信息到歌曲表,不存在才插入
	 */
	public void insertLocalSong(Song song) {
		// The file path serves as the duplicate check. If a local song with this path exists,
		// nothing is written and song keeps whatever id it already had. On insert the caller's
		// object receives the new id, because updateArtistAndAlbum returns the same object it was
		// given. A null song or empty path only logs a warning.
		if (song != null && !TextUtils.isEmpty(song.getFilePath())) {
			String path = song.getFilePath();
	        Song existSong = queryLocalSongByPath(path);
	        if (existSong == null) {
	            song = updateArtistAndAlbum(song);
	            song.setSongsType(song.getSongsType() | Song.SONGS_TYPE_LOCAL);
	            ContentValues values = formatSongToContentValuesIgnoreId(song);
	            Uri uri = mContext.getContentResolver().insert(Song.SONGS_URI, values);
	            if (uri != null) {
	                final long songId = ContentUris.parseId(uri);
	                song.setId(songId);
	            }
	        }
		} else {
			Log.w("addSongToDownloads", "add song to downloads failed");
		}
	}
		
	/**
	 * 插入歌曲信息到歌曲表和song_belong表
	 */
	public void addSongToDownloads(Song song) {
		// The membership is added only when song then has a positive id, which holds when
		// insertLocalSong inserted the row or the caller had already set one. insertSongsBelong
		// treats an existing pair as success.
		insertLocalSong(song);
		if (song != null && song.getId() > 0) {
			// 400 is the downloads playlist
			insertSongsBelong(song.getId(), PlayList.ID_DOWNLOADS);
		}
	}
	
	/**
	 * Stores an empty name as Song.UNKNOWN_ARTIST and returns the id parsed from the insert URI.
	 * No lookup happens here; callers check queryArtistByName first.
	 */
	private long insertArtist(String name) {
		if (TextUtils.isEmpty(name)) {
			name = Song.UNKNOWN_ARTIST;
		}
		
		ContentValues values = new ContentValues();
		values.put("artists_name", name);
		Uri uri = mContext.getContentResolver().insert(Artists.ARTISTS_URI, values);
		long id = ContentUris.parseId(uri);
		
		return id;
	}
	
	/**
	 * Exact name match, first row only; an empty name returns null without querying.
	 */
	private Artists queryArtistByName(String name) {
		Artists artists = null; 
		if (!TextUtils.isEmpty(name)) {
			String[] projection = new String[]{"artists_id", "artists_name"};
			String whereclause = "artists_name=?";
			String[] selectionargs = new String[]{name};
			
			final Cursor cursor = mContext.getContentResolver().query(Artists.ARTISTS_URI, projection, whereclause, selectionargs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					artists = new Artists();
					artists.setId(cursor.getLong(cursor.getColumnIndex("artists_id")));
					artists.setName(cursor.getString(cursor.getColumnIndex("artists_name")));
				}
				cursor.close();
			}
		}
		
		return artists;
	}
	
	private void updateArtistById(Artists artists) {
		// Only acts on a positive id; rewrites the stored name, storing an empty name as
		// Song.UNKNOWN_ARTIST.
		if (artists != null && artists.getId() > 0) {
			String name = artists.getName();
			if (TextUtils.isEmpty(name)) {
				name = Song.UNKNOWN_ARTIST;
			}
			
			ContentValues values = new ContentValues();
			values.put("artists_name", name);
			mContext.getContentResolver().update(Artists.ARTISTS_URI, values, 
					"artists_id=" + artists.getId(), null);
		}
	}
	
	/**
	 * A null argument becomes a fresh Albums, and an empty name becomes Song.UNKNOWN_ALBUM. Both
	 * the name and the new id are written back into the object.
	 */
	private long insertAlbum(Albums albums) {
		if (albums == null) {
			albums = new Albums();
		}
		
		if (TextUtils.isEmpty(albums.getName())) {
			albums.setName(Song.UNKNOWN_ALBUM);
		}
		
		ContentValues values = new ContentValues();
		values.put("albums_name", albums.getName());
		values.put("year", albums.getYear());
		Uri uri = mContext.getContentResolver().insert(Albums.ALBUMS_URI, values);
		long id = ContentUris.parseId(uri);
		albums.setId(id);
		
		return id;
	}
	
	/**
	 * Exact name match, first row only, including the year; an empty name returns null without
	 * querying.
	 */
	private Albums queryAlbumByName(String name) {
		Albums albums = null;
		if (!TextUtils.isEmpty(name)) {
			String[] projection = new String[]{"albums_id", "albums_name", "year"};
			String whereCluase = "albums_name=?";
			String[] selectionArgs = new String[]{name};
			
			final Cursor cursor = mContext.getContentResolver().query(Albums.ALBUMS_URI, projection, whereCluase, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					albums = new Albums();
					albums.setId(cursor.getLong(cursor.getColumnIndex("albums_id")));
					albums.setName(cursor.getString(cursor.getColumnIndex("albums_name")));
					albums.setYear(cursor.getString(cursor.getColumnIndex("year")));
				}
				cursor.close();
			}
		}
		
		return albums;
	}
	
	private void updateAlbumById(Albums albums) {
		// Only acts on a positive id; rewrites both name and year, storing an empty name as
		// Song.UNKNOWN_ALBUM.
		if (albums != null && albums.getId() > 0) {
			String name = albums.getName();
			if (TextUtils.isEmpty(name)) {
				name = Song.UNKNOWN_ALBUM;
			}
			
			ContentValues values = new ContentValues();
			values.put("albums_name", name);
			values.put("year", albums.getYear());
			mContext.getContentResolver().update(Albums.ALBUMS_URI, values, 
					"albums_id=" + albums.getId(), null);
		}
	}
		
	/**
	 * Finds or creates the album by name, then the artist by name, writing their ids into song and
	 * returning the same object. When an album already exists, its row is rewritten with the
	 * song's name and year, so the stored year takes the song's value even when that is null.
	 */
	private Song updateArtistAndAlbum(Song song) {
        Albums albums = queryAlbumByName(song.getAlbum());
        if (albums == null) {
            albums = new Albums();
            albums.setName(song.getAlbum());
            albums.setYear(song.getYear());
            long id = insertAlbum(albums);
            albums.setId(id);
        } else {
            albums.setName(song.getAlbum());
            albums.setYear(song.getYear());
            updateAlbumById(albums);
        }
        song.setAlbumId(albums.getId());
        
        Artists artists = queryArtistByName(song.getArtist());
        if (artists == null) {
            artists = new Artists();
            artists.setName(song.getArtist());
            long id = insertArtist(song.getArtist());
            artists.setId(id);
        } else {
            artists.setName(song.getArtist());
            updateArtistById(artists);
        }
        song.setArtistId(artists.getId());
        
        return song;
	}
	
	/**
	 * 把歌曲加到某个列表
	 */
	public boolean addSongToPlaylist(long songId, long playListId) {
		return insertSongsBelong(songId, playListId);
	}
	
	/**
	 * 把歌曲从某个列表删除
	 */
	public boolean removeSongFromPlaylist(long songsId, long playListId) {
		return deleteSongsBelong(songsId, playListId);
	}
	
	/**
	 * 通过列表ID插入到列表与歌曲的关系表
	 */
	public synchronized boolean insertSongsBelong(long songs_id, long play_list) {
		// The check followed by the insert keeps one row per pair, and synchronized on the single
		// instance stops two threads calling this method from both passing the check. An existing
		// pair returns true; a new pair returns true only when the insert returned a URI.
		boolean result = false;
		boolean isexist = isSongsBelongExist(songs_id, play_list);
		
		if (!isexist) {
			Log.v("TAG", "insertTableSongBelong exist = " + isexist);
			ContentValues values = new ContentValues();
			values.put("songs_id", songs_id);
			values.put("play_list_id", play_list);

			Uri outUri = mContext.getContentResolver().insert(SongsBelong.SONGS_BELONG_URI, values);
			if (outUri != null) {
				result = true;
			}
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 判断列表与歌曲的关系表是否存在
	 */
	private boolean isSongsBelongExist(long songs_id, long play_list) {
		// Selects whole rows only to count them; any count above zero means the pair is present.
		boolean result = false;
		final Cursor cursor = mContext.getContentResolver().query(SongsBelong.SONGS_BELONG_URI,
				null, "songs_id=" + songs_id + " and play_list_id=" + play_list, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			if (count > 0) {
				result = true;
			}
			cursor.close();
		}
		
		Log.v("isSongsBelongExist", "exist:"+result);
		return result;
	}
	
	/**
	 * Writes only the flagged fields. An artist or album name not yet stored gets a new row, and
	 * that row's id replaces the song's. Unlike updateArtistAndAlbum, existing artist and album
	 * rows are not rewritten. With all three flags false no update runs and false is returned.
	 */
	public boolean updateTagData(Song song, boolean hasTitle, boolean hasArtist, boolean hasAlbum) {
		boolean result = false;
		if (song == null) {
			return false;
		}
		
		ContentValues values = new ContentValues();
		if (hasTitle) {
			values.put("title", song.getTitle());
		}
		
		if (hasArtist) {
			String artistName = song.getArtist();
			Artists artist = queryArtistByName(artistName);
			long artistID = 0;
			if (artist != null && artist.getId() > 0) {
				artistID = artist.getId();
			} else {
				artistID = insertArtist(artistName);
			}
			values.put("artist_id", artistID);
		}
		
		if (hasAlbum) {
			String album = song.getAlbum();
			Albums al = queryAlbumByName(album);
			long albumId = 0;
			if (al != null && al.getId() > 0) {
				albumId = al.getId();
			} else {
				al = new Albums();
				al.setName(album);
				albumId = insertAlbum(al);
			}
			values.put("album_id", albumId);
		}
		
		int count = 0;
		if (values.size() > 0) {
			count =  mContext.getContentResolver().update(Song.SONGS_URI, values, 
					"songs_id=" + song.getId(), null);
		}
		if (count > 0) {
			result = true;
		}
		
		return result;
	}

    /**
     * song is dereferenced first, so it must not be null. The &= still runs insertSongsBelong when
     * updateSong fails, so the membership can be added while the result is false.
     */
    public boolean updateLocalSongAndToPlaylist(Song song, long playListId){
        boolean result = false;
        song.setSongsType(song.getSongsType() | Song.SONGS_TYPE_LOCAL);
        result = updateSong(song);
        result &= insertSongsBelong(song.getId(), playListId);

        return result;
    }

	/**
	 * 查询歌曲的统计数据
	 */
	public SongStatisticData queryStatisticDataBySongId(long id) {
		// Returns the first statistics row for the song id, or null when none matches.
		SongStatisticData data = null;
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(SongStatisticData.CONTENT_URI, null, "song_id=" + id, null, null);
		
		if (c.moveToFirst()) {
			data = CursorToStatisticData(c);
		}
		c.close();
		
		return data;
	}
	
	/**
	 * 插入歌曲的统计数据
	 * @param data 歌曲的统计数据
	 * @return 是否插入成功
	 */
	public synchronized boolean insertStatisticData(SongStatisticData data) {
		// True when the insert returns a URI; a null data is inserted as an empty set of values.
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = cr.insert(SongStatisticData.CONTENT_URI,
				buildStatisticDataValues(data));
		
		if (uri != null) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Reads by column name, so it works with the null projection used by the statistics queries;
	 * need_upload maps to true only for 1.
	 */
	private SongStatisticData CursorToStatisticData(Cursor c) {
		SongStatisticData data = new SongStatisticData();
		data.setSongTitle(c.getString(c.getColumnIndex("song_title")));
		data.setExpiredLink(c.getString(c.getColumnIndex("expired_link")));
		data.setSongId(c.getLong(c.getColumnIndex("song_id")));
		data.setLink(c.getString(c.getColumnIndex("link")));
		data.setNeedUpload(translateIntToBoolean(c.getInt(c.getColumnIndex("need_upload"))));
		
		return data;
	}
	
	/**
	 * need_upload is put as a Boolean and read back through translateIntToBoolean; a null data
	 * yields empty values.
	 */
	private ContentValues buildStatisticDataValues(SongStatisticData data) {
		ContentValues values = new ContentValues();
		
		if (data != null) {
			values.put("song_id", data.getSongId());
			values.put("link", data.getLink());
			values.put("need_upload", data.isNeedUpload());
			values.put("expired_link", data.getExpiredLink());
			values.put("song_title", data.getSongTitle());
		}
		
		return values;
	}
	
	public boolean deleteStatisticDataBySongId(int songId) {
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		// Takes an int id, which widens into the song_id selection; true only when a row was
		// deleted.
		int count = cr.delete(SongStatisticData.CONTENT_URI, "song_id=" + songId, null);
		if (count > 0) {
			result = true;
		}
		
		return result;
	}
	
	public boolean updateStatisticDataBySongId(SongStatisticData data) {
		boolean result = false;
		if (data != null) {
			ContentResolver cr = mContext.getContentResolver();
			// Rewrites all five statistics columns, song_id included, on rows matching the
			// object's song_id.
			int count = cr.update(SongStatisticData.CONTENT_URI, 
					buildStatisticDataValues(data), "song_id="+data.getSongId(), null);
			if (count > 0) {
				result = true;
			}
		}
		
		return result;
	}
		
	public List<SongStatisticData> queryNeedUploadStatisticData() {
		List<SongStatisticData> list = new ArrayList<SongStatisticData>();
		SongStatisticData data;
		ContentResolver cr = mContext.getContentResolver();
		// Selects rows whose need_upload was stored as true, which translateIntToBoolean reads
		// back as 1.
		Cursor c = cr.query(SongStatisticData.CONTENT_URI, null, "need_upload=1", null, null);
		while (c.moveToNext()) {
			data = CursorToStatisticData(c);
			list.add(data);
		}
		c.close();
		
		return list;
	}
	
	@Override
	public boolean translateIntToBoolean(int value) {
		// Only 1 maps to true; 0, 2 or -1 give false.
		return value == 1;
	}
	
	public boolean updateSong(Song song) {
		boolean result = false;
		// Needs a positive id. Artist and album rows are resolved first, which may insert or
		// rewrite them, and then every song column is overwritten with lastmodify set to now.
		if ((song != null) && (song.getId() > 0)) {
			song = updateArtistAndAlbum(song);
			ContentValues values = formatSongToContentValuesIgnoreId(song);
						
			int count = mContext.getContentResolver().update(Song.SONGS_URI, values, 
					"songs_id=" + song.getId(), null);
			if (count > 0) {
				result = true;
			}
		}
		return result;
	}
	
	public boolean isSongExistById(long songId) {
		boolean isexist = false;
		// Counts rows with this songs_id; a null cursor counts as absent.
		final Cursor cursor = mContext.getContentResolver().query(Song.SONGS_URI, null, "songs_id=" + 
		songId, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			if (count > 0) {
				isexist = true;
			}
			cursor.close();
		}
		
		return isexist;
	}
	
	public List<PlayList> queryFavoritesAndCustom() {
		ArrayList<PlayList> list = new ArrayList<PlayList>();
		// Type values are matched as literal strings, and results are ordered by _id ascending.
		final Cursor cursor = mContext.getContentResolver().query(PlayList.PLAYLIST_URI, null,
				"type='Favorites' or type='Custom'", null,
				 "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PlayList playList = cursorToPlayList(cursor);
				if (playList != null) {
					list.add(playList);
				}
			}
			cursor.close();
			return list;
		}

		return list;
	}

    public List<PlayListType> queryPlayListTypeByCategory(PlayListCategory category){
        List<PlayListType> list = new ArrayList<PlayListType>();
        if (category != null) {
            ContentResolver cr = mContext.getContentResolver();
            // The category is stored and matched by enum name, and read back through
            // valueOfIgnoreCase in CursorToPlayListType.
            final Cursor cursor = cr.query(PlayListType.CONTENT_URI, null,
                    "category=?", new String[]{category.name()}, null);

            while (cursor.moveToNext()) {
                list.add(CursorToPlayListType(cursor));

            }
            cursor.close();
        }
        return list;
    }

    private PlayListType CursorToPlayListType(Cursor cursor) {
        PlayListType playListType = new PlayListType();
        // Reads by column name, so it does not depend on the table's column order.
        playListType.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        playListType.setCategory(PlayListCategory.valueOfIgnoreCase(cursor.getString(cursor.getColumnIndex("category"))));
        playListType.setType(cursor.getString(cursor.getColumnIndex("type")));
        return playListType;
    }

    public boolean deletePlaylistTypeByCategory(PlayListCategory category){
        boolean result = false;
        if (category != null){
            ContentResolver cr = mContext.getContentResolver();
            // True only when at least one type row of the category was deleted; a null category
            // returns false.
            int count = cr.delete(PlayListType.CONTENT_URI, "category=?", new String[]{category.name()});
            if (count > 0){
                result = true;
            }
        }
        return result;
    }

    public boolean insertPlayListType(PlayListType type){
        boolean result = false;
        if (type != null){
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = cr.insert(PlayListType.CONTENT_URI, buildPlaylistTypeValues(type));
            if (uri != null){
                result = true;
            }

        }
        return result;
    }

    /**
     * The category is omitted when null, so the provider decides what the column holds for such a
     * row.
     */
    private ContentValues buildPlaylistTypeValues(PlayListType type){
        ContentValues values = new ContentValues();
        values.put("type", type.getType());
        if (type.getCategory() != null){
            values.put("category", type.getCategory().name());
        }
        return values;
    }

    /**
     * Valid only on cursors queried with SONG_INFO_PROJECTION, since every field is read by
     * position.
     */
    private Song cursorToSong(Cursor cursor) {
        Song song = new Song();
        song.setId(cursor.getLong(PROJECTION_ID_INDEX));
        song.setTitle(cursor.getString(PROJECTION_TITLE_INDEX));
        song.setArtist(cursor.getString(PROJECTION_ARTIST_INDEX));
        song.setAlbum(cursor.getString(PROJECTION_ALBUM_INDEX));
        song.setLastmodify(cursor.getLong(PROJECTION_LASTMODIFY_INDEX));
        song.setCategory(cursor.getString(PROJECTION_CATEGORY_INDEX));
        song.setMimeType(cursor.getString(PROJECTION_MIME_TYPE_INDEX));
        song.setTags(cursor.getString(PROJECTION_TAGS_INDEX));
        song.setLink(cursor.getString(PROJECTION_LINK_INDEX));
        song.setCoverLink(cursor.getString(PROJECTION_COVER_LINK_INDEX));
        song.setLrcLink(cursor.getString(PROJECTION_LRC_LINK_INDEX));
        song.setLrcPath(cursor.getString(PROJECTION_LRC_PATH_INDEX));
        song.setFilePath(cursor.getString(PROJECTION_FILE_PATH_INDEX));
        song.setPlayCount(cursor.getInt(PROJECTION_PLAY_COUNT_INDEX));
        song.setLastPlayDate(cursor.getLong(PROJECTION_LAST_PLAY_DATE_INDEX));
        song.setSongsType(cursor.getInt(PROJECTION_SONGS_TYPE_INDEX));
        song.setArtistId(cursor.getLong(PROJECTION_ARTIST_ID_INDEX));
        song.setAlbumId(cursor.getLong(PROJECTION_ALBUM_ID_INDEX));
        return song;
    }

    private PlayList cursorToPlayList(Cursor cursor) {
        PlayList playList = new PlayList();
        playList.setId(cursor.getLong(PLAYLIST_ID_INDEX));
        playList.setBackupId(cursor.getLong(PLAYLIST_BACKUP_ID_INDEX));
        playList.setTitle(cursor.getString(PLAYLIST_TITLE_INDEX));
        playList.setDescription(cursor.getString(PLAYLIST_DESCRIPTION_INDEX));
        playList.setType(cursor.getString(PLAYLIST_TYPE_INDEX));
        playList.setLastModify(cursor.getLong(PLAYLIST_LASTMODIFY_INDEX));
        playList.setCoverLink(cursor.getString(PLAYLIST_COVER_LINK_INDEX));
        playList.setCoverId(cursor.getInt(PLAYLIST_COVER_ID_INDEX));
        playList.setSongsCount(cursor.getInt(PLAYLIST_SONGS_COUNT_INDEX));
        playList.setSongsLink(cursor.getString(PLAYLIST_SONGS_LINK_INDEX));
        // The category is parsed from its stored enum name without regard to case.
        playList.setCategory(PlayListCategory.valueOfIgnoreCase(cursor.getString(PLAYLIST_CATEGORY_INDEX)));
        return playList;
    }

    /**
     * The id is omitted, so inserts get a new id and updates keep the row's id. Every insert and
     * update stamps lastmodify with the current time, and artist_id and album_id must already be
     * resolved on the song.
     */
    private ContentValues formatSongToContentValuesIgnoreId(Song song){
        ContentValues values = new ContentValues();
        values.put("title", song.getTitle());
        values.put("artist_id", song.getArtistId());
        values.put("album_id", song.getAlbumId());
        values.put("lastmodify", System.currentTimeMillis());
        values.put("category", song.getCategory());
        values.put("mime_type", song.getMimeType());
        values.put("tags", song.getTags());
        values.put("link", song.getLink());
        values.put("cover_link", song.getCoverLink());
        values.put("lrc_link", song.getLrcLink());
        values.put("lrc_path", song.getLrcPath());
        values.put("file_path", song.getFilePath());
        values.put("play_count", song.getPlayCount());
        values.put("last_play_date", song.getLastPlayDate());
        values.put("songs_type", song.getSongsType());
        return values;
    }

    private ContentValues formatPlayListToContentValuesIgnoreId(PlayList playList){
        ContentValues values = new ContentValues();
        values.put("backup_id", playList.getBackupId());
        values.put("title", playList.getTitle());
        values.put("description", playList.getDescription());
        // Type and category are put only when non-null, so an update leaves the stored values in
        // place instead of clearing them.
        if (playList.getType() != null){
            values.put("type", playList.getType());
        }
        values.put("lastmodify", System.currentTimeMillis());
        values.put("cover_link", playList.getCoverLink());
        values.put("cover_id", playList.getCoverId());
        values.put("songs_count", playList.getSongsCount());
        values.put("songs_link", playList.getSongsLink());
        PlayListCategory category = playList.getCategory();
        if (category != null){
            values.put("category", category.name());
        }
        return values;
    }
    
	/**
	 * Membership check against PlayList.ID_FAVORITES: true when any songs_belong row pairs this
	 * song with that playlist.
	 */
	public boolean isInFavorite(long songId) {
		boolean isexist = false;
		// 100 is the favorites playlist
		final Cursor cursor = mContext.getContentResolver().query(SongsBelong.SONGS_BELONG_URI, null,
				"songs_id=" + songId + " and play_list_id=" + PlayList.ID_FAVORITES, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			if (count > 0) {
				isexist = true;
			}
			cursor.close();
		}
		
		return isexist;
	}


}
