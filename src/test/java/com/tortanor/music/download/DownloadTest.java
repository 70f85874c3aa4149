/*
 * Tests the song download pipeline end to end against a stub server. setUp mounts storage,
 * initialises the song tables, routes the catalog to the stub server and registers one receiver
 * that sorts completion broadcasts into two lists by action. download() queues a song through
 * MusicUtils, and run() starts DownloadService and returns the first completion broadcast that
 * arrived after the call. The tests then check the download row's status, the file on disk and the
 * library tables for a success, a failure followed by a retry, a pause and a cancel.
 */
package com.tortanor.music.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.FileUtils;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Broadcasts whose action does not end with DOWNLOAD_COMPLETED, in arrival order; run()
	 * indexes into this list by its size before the service starts.
	 */
	private final List<Intent> mDone = new ArrayList<Intent>();
	/**
	 * Broadcasts whose action ends with DOWNLOAD_COMPLETED, which the success test waits for
	 * separately.
	 */
	private final List<Intent> mRelayed = new ArrayList<Intent>();
	private Application mApp;
	private ContentResolver mResolver;
	/**
	 * Read by the stub server's handler and written by the test thread, so volatile makes the
	 * switch to true visible to the handler; while false the handler answers 404.
	 */
	private volatile boolean mServe;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		Host.mountStorage();
		TableManager.init(mApp);
		Catalog.route(StubServer.start());
		IntentFilter filter = new IntentFilter("tortanor.intent.action.DOENLOAD_COMPLETETORECEIVER");
		filter.addAction("tortanor.intent.action.DOWNLOAD_COMPLETED");
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				(intent.getAction().endsWith("DOWNLOAD_COMPLETED") ? mRelayed : mDone).add(intent);
			}
		}, filter);
	}

	/** Downloads the song and returns the completion broadcast. */
	private Intent download(Song song) throws Exception {
		MusicUtils.downloadSong(mApp, song);
		return run();
	}

	private Intent run() throws Exception {
		// Remembering the size first makes only a broadcast from this run count: after a failed
		// download mDone holds 1 entry, so the retry waits for size 2 and returns mDone.get(1).
		int done = mDone.size();
		Host.startServices(DownloadService.class);
		Host.idleUntil(() -> mDone.size() > done);
		return mDone.get(done);
	}

	/**
	 * Expects the link to have been queued already, since the cursor is read without checking
	 * moveToFirst; with several rows for one uri the first is used.
	 */
	private long id(String link) {
		Cursor c = mResolver.query(Downloads.CONTENT_URI, new String[] { "_id" }, "uri = ?", new String[] { link }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void downloadsASongIntoTheLibrary() throws Exception {
		String link = "http://music.tortanor.example/mp3/4.mp3";
		Intent done = download(new Song("Yesterday", "The Beatles", "Help!", link));
		// The download is expected under the download directory, named artist, a dash, then title,
		// with .mp3.
		File file = new File(FileUtils.getDownloadDirectory(), "The Beatles-Yesterday.mp3");
		assertEquals(link, done.getStringExtra("link"));
		assertEquals(file.getPath(), done.getStringExtra("file_path"));
		assertEquals(200, done.getIntExtra("status", 0));
		assertEquals(DownloadManager.LINK_LOAD_SUCCESS, DownloadManager.getDownloadStatusByLink(mResolver, link));
		assertTrue(file.length() > 0);
		Song saved = TableManager.getInstance().queryLocalSongByLink(link);
		assertEquals(file.getPath(), saved.getFilePath());
		assertEquals("Yesterday", saved.getTitle());
		assertTrue(TableManager.getInstance().queryLocalSongsByPlayListId(400L).contains(saved));
		// The relayed broadcast can arrive after the completion broadcast that run() waited for,
		// so the test idles again before reading it.
		Host.idleUntil(() -> !mRelayed.isEmpty());
		assertEquals(link, mRelayed.get(0).getStringExtra("link"));
		assertEquals(file.getPath(), mRelayed.get(0).getStringExtra("file_path"));
		assertEquals(200, mRelayed.get(0).getIntExtra("status", 0));
	}

	@Test
	public void aFailedLinkEndsIn491AndRetryRunsItAgain() throws Exception {
		// Every path under h3 answers 404 with a 1000-byte body until mServe is set, then 200.
		StubServer.start().route("music.tortanor.example/h3/", exchange -> StubServer.send(exchange,
				mServe ? 200 : 404, "audio/mpeg", new byte[1000]));
		String link = "http://music.tortanor.example/h3/flaky.mp3";
		Intent done = download(new Song("Flaky", "Band", "Album", link));
		assertEquals(491, done.getIntExtra("status", 0));
		assertEquals(DownloadManager.LINK_LOAD_FAILED, DownloadManager.getDownloadStatusByLink(mResolver, link));
		mServe = true;
		// Retry is keyed by the row id, not the link; run() then starts the service again and
		// waits for the next completion broadcast.
		DownloadManager.retryDownload(mResolver, id(link));
		assertEquals(200, run().getIntExtra("status", 0));
		// 1000 bytes is exactly the body the handler sends once mServe is true.
		assertEquals(1000, new File(FileUtils.getDownloadDirectory(), "Band-Flaky.mp3").length());
	}

	@Test
	public void aRowChangeNotifiesTheRowUri() {
		// An empty row is enough here, since only the change notification for its own uri is
		// checked, not the download.
		Uri row = mResolver.insert(Downloads.CONTENT_URI, new ContentValues());
		boolean[] changed = { false };
		// A null Handler makes the observer run onChange on the notifying thread, so the flag can
		// be read right after pauseDownload without idling; false means only this row's exact uri
		// counts.
		mResolver.registerContentObserver(row, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		DownloadManager.pauseDownload(mResolver, ContentUris.parseId(row));
		assertTrue(changed[0]);
	}

	@Test
	public void cancelStopsItAndRemovesThePartialFile() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		// The response claims 64000 bytes but sends 16000, then holds the connection for up to 10
		// seconds until the latch opens and sends the other 48000.
		StubServer.start().route("music.tortanor.example/h3/", exchange -> {
			exchange.sendResponseHeaders(200, 64000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16000]);
			out.flush();
			try {
				cancelled.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(new byte[48000]);
			out.close();
		});
		String link = "http://music.tortanor.example/h3/slow.mp3";
		File file = new File(FileUtils.getDownloadDirectory(), "Band-Slow.mp3");
		MusicUtils.downloadSong(mApp, new Song("Slow", "Band", "Album", link));
		Host.startServices(DownloadService.class);
		// Waits until the first 16000 bytes reach the file, so the cancel hits a download that is
		// in progress.
		Host.idleUntil(() -> file.length() > 0);
		assertTrue(file.exists());
		// Cancels while the server still holds the connection; only then is the latch released so
		// the remaining bytes arrive after the cancel.
		DownloadManager.clearFromDownloads(mResolver, id(link));
		cancelled.countDown();
		Host.idleUntil(() -> !file.exists());
		assertFalse(file.exists());
		// A cancelled download must send no completion broadcast.
		assertTrue(mDone.isEmpty());
	}
}
