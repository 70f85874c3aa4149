/*
 * Exposes the app's SQLite music database through a content provider keyed by URI path. init must
 * run first with the authority string: it registers each path with the shared static UriMatcher
 * and builds the public URIs held here and in the model classes. query, insert, update and delete
 * each map the matched URI to a table name through getTableByMatch and reject any URI that maps to
 * none. The nested Helper creates every table and seeds playlist rows when the database is first
 * opened. Writes call notifyChange so that cursors registered in query learn of changes.
 */
package com.tortanor.music.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tortanor.music.model.Albums;
import com.tortanor.music.model.Artists;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListType;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.SongsBelong;

public class MusicContentProvider extends ContentProvider {
    /**
     * Set only by init, and every URI and matcher entry below is built from it, so it must be
     * assigned before any of them are used.
     */
    public static String AUTHORITIES;

    /**
     * These three point to the song_info, artists_song and playlist_song paths, which resolve to
     * comma-joined table lists rather than to a single table.
     */
    public static Uri SONG_INFO_URI;
    public static Uri ARTISTS_SONG_URI;
    public static Uri PLAYLIST_SONG_URL;

    /**
     * Match codes returned by URI_MATCHER, which getTableByMatch switches on, so a new path needs
     * both an addURI call and a case there.
     */
    private static final int URI_MATCH_SONGS = 0;
    private static final int URI_MATCH_SONGS_BELONG = 1;
    private static final int URI_MATCH_ARTISTS = 2;
    private static final int URI_MATCH_ALBUMS = 3;
    private static final int URI_MATCH_PLAYLIST = 4;
    private static final int URI_MATCH_STATISTIC_DATA = 5;
    private static final int URI_PLAYLIST_TYPE = 6;
    private static final int URI_MATCH_SONGINFO = 7;
    private static final int URI_MATCH_ARTISTS_SONG = 8;
    private static final int URI_MATCH_PLAYLIST_SONG = 9;

    /**
     * Static and filled by init, so it is shared across provider instances; an unmatched URI
     * yields NO_MATCH, which falls to the default case and gives no table.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String URI_PATH_SONG_INFO = "song_info";
    private static final String URI_PATH_ARTISTS_SONG = "artists_song";
    private static final String URI_PATH_PLAYLIST_SONG = "playlist_song";

    /**
     * Passed as the table argument to SQLiteDatabase.query, this list becomes a FROM clause over
     * several tables, so the caller's selection must carry the join conditions; without them every
     * song row pairs with every artist and album row.
     */
    private static final String QUERY_SONG_TABLES = "songs,artists,albums";
    private static final String PLAYLIST_SONG_TABLES = "songs,artists,albums,songs_belong";
    public static final String DB_NAME = "music";
    public static final int DB_VERSION = 1;
    private Helper helper;

    /**
     * Must be called before the provider serves any request and before any model class reads its
     * URI field.
     */
    public static void init(String uri) {
        AUTHORITIES = uri;
        initConfigureMatch();
        initURI();
    }

    /**
     * Writes into static fields owned by the model classes, so those classes have no usable URI
     * until this runs.
     */
    private static void initURI() {
        Song.SONGS_URI = Uri.parse("content://" + AUTHORITIES + "/songs");
        SongsBelong.SONGS_BELONG_URI = Uri.parse("content://" + AUTHORITIES + "/songs_belong");
        Artists.ARTISTS_URI = Uri.parse("content://" + AUTHORITIES + "/artists");
        Albums.ALBUMS_URI = Uri.parse("content://" + AUTHORITIES + "/albums");
        PlayList.PLAYLIST_URI = Uri.parse("content://" + AUTHORITIES + "/playlist");
        SongStatisticData.CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/songs_statistic");
        PlayListType.CONTENT_URI = Uri.parse("content://" + AUTHORITIES + "/playlist_type");

        SONG_INFO_URI = Uri.parse("content://" + AUTHORITIES + "/" + URI_PATH_SONG_INFO);
        ARTISTS_SONG_URI = Uri.parse("content://" + AUTHORITIES + "/" + URI_PATH_ARTISTS_SONG);
        PLAYLIST_SONG_URL = Uri.parse("content://" + AUTHORITIES + "/" + URI_PATH_PLAYLIST_SONG);
    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not yet exist, and calls
     * onUpgrade only when DB_VERSION rises above the stored version.
     */
    private static class Helper extends SQLiteOpenHelper {
        public Helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Song.createTableSongs(db);
            SongsBelong.createTableSongsBelong(db);
            Artists.createTableArtists(db);
            Albums.createTableAlbums(db);
            PlayList.createTablePlaylist(db);
            SongStatisticData.createStatisticTable(db);
            PlayListType.createTable(db);
            // Runs last because it seeds rows into tables created by the calls above.
            PlayList.initPlaylistData(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened lazily by the first
        // getWritableDatabase call in a query or write.
        helper = new Helper(getContext(), DB_NAME, null, DB_VERSION);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A URI with no match, or with a match code that has no case, gets null here and is
        // rejected below.
        String tables = getTableByMatch(match);
        if (tables == null) {
            throw new IllegalArgumentException("Unknown URL:" + uri.toString());
        }
        Cursor c = db.query(tables, projection, selection, selectionArgs,
                    null, null, sortOrder);
        if (c != null) {
            // Registering the request URI lets the notifyChange calls in insert, update and delete
            // reach this cursor; insert notifies a child URI with the row id appended, which still
            // reaches a cursor registered on the parent path.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mp3";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        String table = getTableByMatch(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL:" + uri.toString());
        }
        Uri insertedUri = null;
        SQLiteDatabase db = helper.getWritableDatabase();
        long rowID = db.insert(table, null, values);
        if (rowID > 0) {
            insertedUri = ContentUris.withAppendedId(uri, rowID);
        }
        if (insertedUri != null) {
            getContext().getContentResolver().notifyChange(insertedUri, null);
        }
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String table = getTableByMatch(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL:" + uri.toString());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // Observers are notified even when no row matched, so a zero count still triggers their
        // refresh.
        int rowEffect = db.delete(table, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowEffect;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String table = getTableByMatch(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL:" + uri.toString());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int rowEffect = db.update(table, values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowEffect;
    }

    /**
     * The song_info and artists_song views share one table list; only playlist_song adds
     * songs_belong.
     */
    private String getTableByMatch(int match) {
        String table = null;
        switch (match) {
            case URI_MATCH_SONGS:
                table = "songs";
                break;
            case URI_MATCH_SONGS_BELONG:
                table = "songs_belong";
                break;
            case URI_MATCH_ARTISTS:
                table = "artists";
                break;
            case URI_MATCH_ALBUMS:
                table = "albums";
                break;
            case URI_MATCH_SONGINFO:
            case URI_MATCH_ARTISTS_SONG:
                table = QUERY_SONG_TABLES;
                break;
            case URI_MATCH_PLAYLIST_SONG:
                table = PLAYLIST_SONG_TABLES;
                break;
            case URI_MATCH_PLAYLIST:
                table = "playlist";
                break;
            case URI_MATCH_STATISTIC_DATA:
                table = "songs_statistic";
                break;
            case URI_PLAYLIST_TYPE:
                table = "playlist_type";
                break;
            default:
                break;
        }
        return table;
    }

    /**
     * Paths are matched exactly, so a URI with an extra segment such as songs/5 gets NO_MATCH and
     * is rejected by the CRUD methods.
     */
    private static void initConfigureMatch() {
        URI_MATCHER.addURI(AUTHORITIES, "songs", URI_MATCH_SONGS);
        URI_MATCHER.addURI(AUTHORITIES, "songs_belong", URI_MATCH_SONGS_BELONG);
        URI_MATCHER.addURI(AUTHORITIES, "artists", URI_MATCH_ARTISTS);
        URI_MATCHER.addURI(AUTHORITIES, "albums", URI_MATCH_ALBUMS);
        URI_MATCHER.addURI(AUTHORITIES, "playlist", URI_MATCH_PLAYLIST);
        URI_MATCHER.addURI(AUTHORITIES, "songs_statistic", URI_MATCH_STATISTIC_DATA);
        URI_MATCHER.addURI(AUTHORITIES, "playlist_type", URI_PLAYLIST_TYPE);

        URI_MATCHER.addURI(AUTHORITIES, URI_PATH_SONG_INFO, URI_MATCH_SONGINFO);
        URI_MATCHER.addURI(AUTHORITIES, URI_PATH_ARTISTS_SONG, URI_MATCH_ARTISTS_SONG);
        URI_MATCHER.addURI(AUTHORITIES, URI_PATH_PLAYLIST_SONG, URI_MATCH_PLAYLIST_SONG);
    }
}
