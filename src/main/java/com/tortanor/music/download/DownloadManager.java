/*
 * Static helpers that manage download records through a ContentResolver at Downloads.CONTENT_URI.
 * They create rows, change their state by writing column values, remove rows by status range, id
 * or link, and delete the downloaded files. A row is found either by its id appended to the
 * content uri or by matching its "uri" column to a link. For image, audio and video types, file
 * deletion goes through the matching MediaStore table before falling back to the file system.
 */
package com.tortanor.music.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class DownloadManager {
	/**
	 * Codes returned by getDownloadStatusByLink; LINK_UNKNOWN also covers a null link and a link
	 * with no matching row.
	 */
	static public final int LINK_UNKNOWN	= 0;
	static public final int LINK_LOADING	= 1;
	static public final int LINK_LOAD_SUCCESS	= 2;
	static public final int LINK_LOAD_FAILED	= 3;
	/**
	 * Completed means 200–299 or 400–599, and the not-completed clause is its exact complement:
	 * 250 and 404 count as completed, while 190, 350 and 600 do not.
	 */
	static public final String STATUS_COMPLETED_CASE = "(status >= 200 AND status < 300) OR (status >= 400 AND status < 600)";
	static public final String STATUS_NOT_COMPLETED_CASE = "status < 200 OR (status >= 300 AND status < 400) OR status >= 600";
	/**
	 * These two split the completed range: 250 counts as a success, while 404 and 599 count as
	 * failures.
	 */
	static public final String STATUS_COMPLETED_CASE_SUCCESS = "status >= 200 AND status < 300";
	static public final String STATUS_COMPLETED_CASE_FAILED = "status >= 400 AND status < 600";
	
	/**
	 * 删除所有已完成的下载任务
	 * @param cr
	 */
	static public void clearAllDownloads(ContentResolver cr) {
		// Removes rows in both the success and the failure ranges with one statement; unfinished
		// rows are left alone.
		cr.delete(Downloads.CONTENT_URI, STATUS_COMPLETED_CASE, null);
	}
	
	/**
	 * 删除所有已失败的下载任务
	 * @param cr
	 */
	static public void clearAllDownloadFailed(ContentResolver cr) {
		cr.delete(Downloads.CONTENT_URI, STATUS_COMPLETED_CASE_FAILED, null);
	}
	
	/**
	 * 删除所有已成功的下载任务
	 * 仅从下载管理里面删除，不删除文件
	 * @param cr
	 * 
	 */
	static public void clearAllDownloadSuccess(ContentResolver cr) {
		cr.delete(Downloads.CONTENT_URI, STATUS_COMPLETED_CASE_SUCCESS, null);
	}
	
	/**
	 * 取消所有未完成的下载任务
	 * @param cr
	 */
	static public void cancelAllDownloads(ContentResolver cr) {
		// Uses the complement of the completed clause, so every row that clearAllDownloads would
		// keep is removed here.
		cr.delete(Downloads.CONTENT_URI, STATUS_NOT_COMPLETED_CASE, null);
	}
	
	/**
	 * 重试下载
	 * @param cr
	 * @param downloadId
	 */
	static public void retryDownload(ContentResolver cr, long downloadId) {
		Uri contentUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId);
		//如果已经下载了部分文件，先删除已下载的
		Cursor cur = cr.query(contentUri, new String[] {
				"_data",
		}, null, null, null);
		// Removes the partial file at the recorded _data path before the row is reset. If the path
		// is empty or missing, this step is skipped.
		if (cur != null && cur.isClosed() == false) {
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				String data = cur.getString(0);
				if (TextUtils.isEmpty(data) == false) {
					File f = new File(data);
					if (f.exists()) {
						f.delete();
					}
				}
			}
			cur.close();
		}
		//重置状态
		ContentValues values = new ContentValues();
		// Sets current_bytes back to 0 to match the removed file. control, status and visibility
		// get the same values that startDownload and insertDownload write.
		values.put("control", 0);
		values.put("status", 190);
		values.put("visibility", 1);
		values.put("current_bytes", 0);
		cr.update(contentUri, values, null, null);
	}

	/**
	 * 暂停下载
	 * @param cr
	 * @param downloadId
	 */
	static public void pauseDownload(ContentResolver cr, long downloadId) {
		ContentValues values = new ContentValues();
		values.put("control", 1);
		// startDownload writes control 0 and status 190 back, so pause and start undo each other
		// for these two columns.
		values.put("status", 193);
		cr.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId), values, null, null);
	}
	
	/**
	 * 重新下载
	 * @param cr
	 * @param downloadId
	 */
	static public void startDownload(ContentResolver cr, long downloadId) {
		ContentValues values = new ContentValues();
		values.put("control", 0);
		// Unlike retryDownload, this keeps the existing file and byte count and also sets
		// no_integrity.
		values.put("no_integrity", true);
		values.put("status", 190);
		cr.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId), values, null, null);
	}
	
	/**
	 * 创建下载任务
	 * @param cr
	 * @param url
	 * @param title
	 * @param notificationPackage
	 * @param notificationClass
	 * @param mimeType
	 * @param fileName
	 * @param description
	 * @return
	 */
	static public Uri insertDownload(ContentResolver cr, 
									String url,
									String title,
									String notificationPackage,
									String notificationClass,
									String mimeType,
									String fileName,
									String description) {
		// Delegates with no cookies, no user agent and a content length of 0, so total_bytes is
		// left out.
		return insertDownload(cr,
								url, 
								title,
								null,
								null, 
								notificationPackage, 
								notificationClass, 
								mimeType, 
								fileName, 
								description,
								0);
	}
	
	static public Uri insertDownload(ContentResolver cr, 
									String url,
									String title,
									String cookies,
									String useragent,
									String notificationPackage,
									String notificationClass,
									String mimeType,
									String fileName,
									String description,
									int contentLength) {
		ContentValues values = new ContentValues();
		values.put("uri", url);
		values.put("cookiedata", cookies);
		values.put("useragent", useragent);
		values.put("notificationpackage", notificationPackage);
		values.put("notificationclass", notificationClass);
		values.put("visibility", 1);
		values.put("mimetype", mimeType);
		// hint, title and total_bytes are written only when given, meaning non-null or a length
		// above 0. The other columns are put even when null.
		if (fileName != null)
			values.put("hint", fileName);
		values.put("description", description);
		if (title != null)
			values.put("title", title);
		if (contentLength > 0) {
			values.put("total_bytes", contentLength);
		}
		Uri uri = cr.insert(Downloads.CONTENT_URI, values); 
		return uri;
	}
	
	static public void deleteCurrentDownload(ContentResolver cr, long downloadId) {
		Uri contentUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId);
		Cursor cur =  cr.query(contentUri, new String[] {
				"_data",
				"mimetype",
				}, null, null, null);
		
		// The row is deleted only when deleteFile reports success, so a failed file deletion keeps
		// the record.
		if (cur != null && cur.isClosed() == false && cur.getCount() > 0 && cur.moveToFirst()) {
			String downloadFile = cur.getString(0);
			String mimeType = cur.getString(1);
			// The cursor is closed before deleteFile runs, since that method issues its own
			// provider delete.
			cur.close();
			if (deleteFile(cr, downloadFile, mimeType)) {
				cr.delete(contentUri, null, null);
			}
		} else if (cur != null) {
			cur.close();
		}
	}
	
	static private boolean deleteFile(ContentResolver cr ,String fullFileName, String mimeType) {
		Uri contentUri = null;
		// Picks the MediaStore table from the mime prefix: "audio/mpeg" maps to the audio table,
		// while "text/xml" maps to none.
		if (TextUtils.isEmpty(mimeType) == false) {
			if (mimeType.startsWith("image")) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (mimeType.startsWith("audio")) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else if (mimeType.startsWith("video")) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
		} 
		if (contentUri != null) {
			// Deletes the media row whose _data equals the path, escaped as a SQL literal. Because
			// || short-circuits, the file itself is deleted here only when no media row matched.
			int rows = cr.delete(contentUri, "_data = " + DatabaseUtils.sqlEscapeString(fullFileName), null);
			return (rows > 0) || (new File(fullFileName).delete());
		} else {
			//xml json or other...
			return new File(fullFileName).delete();
		}
	}
	
	
	/**
	 * Removes only the record; any file stays on disk.
	 */
	static public void clearFromDownloads(ContentResolver cr, long downloadId) {
		cr.delete(ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId), null, null);
	}

	static public void deleteFromDownloadsAndFile(ContentResolver cr, long downloadId) {
		Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId);
		// The path is read before the row is deleted, because it comes from that row.
		String path = getDownloadFile(cr,uri);
		if (path != null) {
			File file = new File(path); 
			// The result of the file delete is ignored, so the row is removed even if the file
			// remains.
			file.delete();
		}
		cr.delete(uri, null, null);
	}

    /**
     * delete from downloads and related file.
     */
    static public void deleteFromDownloadsAndFile(ContentResolver cr,
            String downloadUri) {
        // Takes the first row whose uri column equals the link. If nothing matches, downloadId
        // stays -1 and filePath stays null.
        Cursor cursor = cr.query(
                Downloads.CONTENT_URI, new String[] { "_id",
                        "_data" }, "uri = ?", new String[] { downloadUri }, null);
        long downloadId = -1;
        String filePath = null;
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                downloadId = cursor.getLong(0);
                filePath = cursor.getString(1);
            }
            cursor.close();
        }
        if(filePath != null) {
            File file = new File(filePath);
            file.delete();
        }
        cr.delete(ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId), null, null);
    }
	
	/**
	 * Returns _data from the first row, or null when the query returns no cursor or no rows.
	 */
	static public String getDownloadFile(ContentResolver cr, Uri uri) {
		String result = null;
		Cursor cur = cr.query(uri, new String[] {
				"_data"
				}, null, null, null);
		 if (cur != null) {
			 if  (cur.moveToFirst()) {
				result = cur.getString(0);
			 }
			 cur.close();
		 }
		 return result;
	}
	
	static public int getDownloadStatusByLink(ContentResolver cr, String link) {
		int status = LINK_UNKNOWN;
		if (link == null)
			return status;
		// Reduces the stored status to a LINK_ code. Completed and successful gives
		// LINK_LOAD_SUCCESS, completed otherwise gives LINK_LOAD_FAILED, and anything else gives
		// LINK_LOADING. Only the first matching row counts.
		Cursor c = cr.query(Downloads.CONTENT_URI, new String[] {"status"}, "uri = ?", new String[] {link}, null);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				status = c.getInt(0);
				if (Downloads.isStatusCompleted(status)) {
					if(Downloads.isStatusSuccess(status)) {
						status = LINK_LOAD_SUCCESS;
					} else {
						status = LINK_LOAD_FAILED;
					}
				} else {
					status = LINK_LOADING;
				}
			}
			c.close();
		}
		return status;
	}
	
	static public String getDownloadFileByLink(ContentResolver cr, String link) {
		String filepath = null;
		// Uses the same link lookup as getDownloadStatusByLink but returns the _data path, or null
		// when nothing matches.
		Cursor c = cr.query(Downloads.CONTENT_URI, new String[] {"_data"}, "uri = ?", new String[] {link}, null);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				filepath = c.getString(0);
			}
			c.close();
		}
		return filepath;
	}
	
	static public void deleteDownloadByLink(ContentResolver cr, String link) {
		// Removes every row whose uri equals the link, without touching any files.
		cr.delete(Downloads.CONTENT_URI, "uri = ?", new String[] {link});
	}
}
