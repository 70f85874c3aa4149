/*
 * Backs the downloads table with a SQLite database that is created at the first query or write. A
 * URI with an id segment narrows every call to that row. Each change notifies observers of the
 * table and of the row, so cursors from query, which watch their own URI, refresh. insert fills
 * the state columns itself, so callers give only what to fetch.
 */
package com.tortanor.music.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves Downloads.CONTENT_URI (the table and "/#" rows). A new row, or a row set to run again
 * (status 190), starts DownloadService.
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "downloads";
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Schema version 1; onUpgrade does nothing, so a higher version would keep the old
				// table as it is.
				db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
						+ " status INTEGER, control INTEGER, visibility INTEGER, current_bytes INTEGER,"
						+ " total_bytes INTEGER, title TEXT, description TEXT, notificationextras TEXT, hint TEXT,"
						+ " mimetype TEXT, notificationpackage TEXT, notificationclass TEXT, cookiedata TEXT,"
						+ " useragent TEXT, no_integrity BOOLEAN, lastmod INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String where(Uri uri, String selection) {
		// A URI with fewer than two path segments means the whole table; otherwise parseId reads
		// the last segment as the id, e.g. id 5 with selection status=200 gives _id = 5 AND
		// (status=200).
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String id = "_id = " + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
		// A row URI gets its own notification as well; the table URI is notified just once.
		if (!uri.equals(Downloads.CONTENT_URI)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	private void startService() {
		Context context = getContext();
		context.startService(new Intent(context, DownloadService.class));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Works on a copy, leaving the caller's values unchanged.
		ContentValues v = new ContentValues(values);
		// A new row always starts pending (190), running (control 0) at 0 bytes, whatever the
		// caller passed; a missing total_bytes becomes -1.
		v.put("status", 190);
		v.put("control", 0);
		v.put("current_bytes", 0);
		if (!v.containsKey("total_bytes")) {
			v.put("total_bytes", -1);
		}
		v.put("lastmod", System.currentTimeMillis());
		long id = mHelper.getWritableDatabase().insert(TABLE, null, v);
		Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
		changed(row);
		startService();
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
		changed(uri);
		// Only an update that sets status 190 starts the service; getAsInteger gives null when
		// status isn't among the values, which doesn't match.
		if (Integer.valueOf(190).equals(values.getAsInteger("status"))) {
			startService();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
		changed(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
