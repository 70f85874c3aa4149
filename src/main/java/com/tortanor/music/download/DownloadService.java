/*
 * Works the downloads table from one worker thread: each start sets a rescan flag and starts the
 * thread if none runs. The thread takes the lowest-id row with control 0 that the status filter
 * counts as not completed, downloads it, and queries again. When no row is left and no start came
 * during the last pass, it clears the thread and stops the service. The flag and the thread field
 * are used only under the service's lock, so a start that arrives while the thread ends is either
 * seen by it or starts a new thread.
 */
package com.tortanor.music.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.Song;
import com.tortanor.music.scanner.MediaScanner;
import com.tortanor.music.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the pending rows of the downloads table one after another on a worker thread, saves each
 * link's body as FileUtils.getDownloadDirectory() + hint, and stops itself when none is left.
 */
public class DownloadService extends Service {
	private Thread mThread;
	private boolean mRescan;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		mRescan = true;
		if (mThread == null) {
			mThread = new Thread() {
				@Override
				public void run() {
					runDownloads();
				}
			};
			mThread.start();
		}
		// A killed service isn't restarted until another start; pending rows stay in the table.
		return START_NOT_STICKY;
	}

	private void runDownloads() {
		for (;;) {
			synchronized (this) {
				// Cleared before the query, so a start during this pass forces one more pass.
				mRescan = false;
			}
			Cursor c = getContentResolver().query(Downloads.CONTENT_URI,
					new String[] { "_id", "uri", "hint", "current_bytes", "no_integrity", "title" },
					"control = 0 AND (" + DownloadManager.STATUS_NOT_COMPLETED_CASE + ")", null, "_id");
			if (c.moveToFirst()) {
				long id = c.getLong(0);
				String link = c.getString(1);
				String hint = c.getString(2);
				// Resumes from current_bytes only when no_integrity is set; otherwise the download
				// starts from 0.
				long current = c.getInt(4) != 0 ? c.getLong(3) : 0;
				String title = c.getString(5);
				// Closed before the download, so the cursor isn't held while the body is read.
				c.close();
				download(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), link, hint, current, title);
				// Goes back for the next row; the status that download wrote decides whether this
				// row is taken again.
				continue;
			}
			c.close();
			synchronized (this) {
				if (!mRescan) {
					mThread = null;
					stopSelf();
					return;
				}
			}
		}
	}

	/** Returns the row's control: 0 run, 1 paused, -1 when the row is gone (cancelled). */
	private int control(Uri row) {
		Cursor c = getContentResolver().query(row, new String[] { "control" }, null, null, null);
		int control = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return control;
	}

	private void download(Uri row, String link, String hint, long current, String title) {
		ContentResolver cr = getContentResolver();
		File dir = FileUtils.getDownloadDirectory();
		File file = dir == null ? null : new File(dir, hint);
		// Stays 491 when there is no download directory, the response isn't 2xx, or an IOException
		// occurs.
		int status = 491;
		if (file != null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
				// Asks for the rest only when the file on disk is exactly as long as the bytes
				// recorded, e.g. 300000 saved bytes give Range: bytes=300000-.
				if (current > 0 && file.length() == current) {
					conn.setRequestProperty("Range", "bytes=" + current + "-");
				}
				int code = conn.getResponseCode();
				// Any answer but 206 carries the whole body, so counting restarts at 0 and the
				// file is opened to overwrite rather than append.
				if (code != 206) {
					current = 0;
				}
				if (code / 100 == 2) {
					ContentValues values = new ContentValues();
					long length = conn.getContentLength();
					values.put("_data", file.getAbsolutePath());
					values.put("status", 192);
					// An unknown length (-1) is kept as -1; otherwise the bytes already saved are
					// added, e.g. 300000 + 700000 = 1000000.
					values.put("total_bytes", length < 0 ? length : current + length);
					cr.update(row, values, null, null);
					showNotification(row, title, 192);
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, current > 0);
					try {
						byte[] buffer = new byte[16 * 1024];
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
							current += n;
							values = new ContentValues();
							values.put("current_bytes", current);
							// The row is checked after every buffer, so a pause or cancel takes
							// effect within 16 KB, at the cost of one query and one update per
							// buffer.
							int control = control(row);
							if (control != 0) {
								((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel((int) ContentUris.parseId(row));
								if (control < 0) {
									// Cancel: the row is gone, so the partial file is deleted as
									// well.
									file.delete();
								} else {
									// Pause: records the bytes written so a later run can resume
									// from them; the status is left as it was.
									cr.update(row, values, null, null);
								}
								// Skips the final status, notification and broadcast.
								return;
							}
							cr.update(row, values, null, null);
						}
					} finally {
						out.close();
						in.close();
					}
					// Reached only after the whole body has been read.
					status = 200;
				}
			} catch (IOException e) {
			}
		}
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastmod", System.currentTimeMillis());
		cr.update(row, values, null, null);
		showNotification(row, title, status);
		// Only a finished download is scanned into a song and added to the downloads list.
		if (status == 200) {
			Song song = MediaScanner.getInstance(this).scanFileAfterDownload(file, link);
			TableManager.getInstance().addSongToDownloads(song);
		}
		// Sent at every end but a pause or cancel, with status 200 or 491; file_path is null when
		// there was no download directory.
		Intent intent = new Intent("tortanor.intent.action.DOENLOAD_COMPLETETORECEIVER");
		intent.putExtra("link", link);
		intent.putExtra("file_path", file == null ? null : file.getAbsolutePath());
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

	/**
	 * Shows the row's download in the status bar (id = row id): running (192), or done or failed;
	 * opening it opens the download manager through DownloadReceiver.
	 */
	private void showNotification(Uri row, String title, int status) {
		boolean running = status == 192;
		// Running: ongoing and not swipeable, a tap sends DOWNLOAD_LIST; finished or failed:
		// cleared on tap, a tap sends DOWNLOAD_OPEN and a swipe sends DOWNLOAD_HIDE.
		Notification.Builder builder = new Notification.Builder(this).setContentTitle(title).setOngoing(running)
				.setAutoCancel(!running).setContentIntent(receiver(running ? "DOWNLOAD_LIST" : "DOWNLOAD_OPEN", row));
		if (running) {
			builder.setSmallIcon(R.drawable.ico_downloading_notificationbar).setContentText(getString(R.string.download_running));
		} else {
			builder.setSmallIcon(status == 200 ? R.drawable.ico_finished_notificationbar : R.drawable.ico_download_failed_notificationbar)
					.setContentText(getString(status == 200 ? R.string.notification_download_complete : R.string.notification_download_failed))
					.setDeleteIntent(receiver("DOWNLOAD_HIDE", row));
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify((int) ContentUris.parseId(row), builder.getNotification());
	}

	private PendingIntent receiver(String action, Uri row) {
		// The row URI is the intent's data, so the intents of different rows differ and each gets
		// its own PendingIntent despite request code 0.
		return PendingIntent.getBroadcast(this, 0, new Intent("tortanor.intent.action." + action, row, this, DownloadReceiver.class), 0);
	}
}
