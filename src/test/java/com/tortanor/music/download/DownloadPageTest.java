/*
 * Robolectric tests of the download page inside HomeActivity's local tab: rows inserted straight
 * into the Downloads provider, the downloading and downloaded tabs, their row buttons, long-press
 * dialogs and menu actions, playback from the downloaded tab, an adapter given a minimal cursor,
 * and the notifications DownloadService posts while fetching from StubServer. setUp routes the
 * catalog, mounts storage, registers a playback service, stores an EULA acceptance time and a
 * receiver that records cancel-all broadcasts, then launches HomeActivity from the launcher
 * intent. Helpers open the page through a new intent, read row texts and drive dialogs and menus,
 * idling the main looper after each action.
 */
package com.tortanor.music.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.host.Host;
import com.tortanor.music.host.ShadowLocalActivityManager;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TortanorApplication.class, shadows = ShadowLocalActivityManager.class)
public class DownloadPageTest {
	/**
	 * Each cancel-all broadcast received, counted after the cancel-all menu action.
	 */
	private final List<Intent> mCancels = new ArrayList<Intent>();
	private Application mApp;
	private ContentResolver mResolver;
	private ActivityController<HomeActivity> mHome;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		Catalog.route(StubServer.start());
		Host.mediaInfo();
		Host.mountStorage();
		Host.registerPlaybackService();
		MusicUtils.bindToService(mApp);
		// Written before HomeActivity is built, so the activity finds it at launch.
		mApp.getSharedPreferences("tortanor_first_launch", 0).edit().putLong("eula_accepted", System.currentTimeMillis()).commit();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mCancels.add(intent);
			}
		}, new IntentFilter("tortanor.intent.action.DOWNLOAD_CANCEL_ALL"));
		// Built from the launcher intent, as when the app starts from the home screen.
		mHome = Robolectric.buildActivity(HomeActivity.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Inserts title, description and uri, then sets status, byte counts and _data in a separate
	 * update; returns the new row id.
	 */
	private long row(String title, int status, long current, long total, File file) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", "Band");
		values.put("uri", "http://music.tortanor.example/h9/" + title);
		Uri row = mResolver.insert(Downloads.CONTENT_URI, values);
		values = new ContentValues();
		values.put("status", status);
		values.put("current_bytes", current);
		values.put("total_bytes", total);
		// A null file leaves _data null, for rows with no file yet.
		values.put("_data", file == null ? null : file.getPath());
		mResolver.update(row, values, null, null);
		return ContentUris.parseId(row);
	}

	/** A downloaded file that MediaPlayer reads as 10 s long. */
	private static File file(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name + ".mp3");
		OutputStream out = new FileOutputStream(file);
		// 160000 zero bytes, the size the finished rows give as current and total.
		out.write(new byte[160000]);
		out.close();
		return file;
	}

	private int status(long id) {
		Cursor c = mResolver.query(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), new String[] { "status" }, null, null, null);
		// -1 once the row is gone, as after a cancel.
		int status = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return status;
	}

	/** Home hands the intent (OpenDownloadPage) on, as it does a new intent from the receiver. */
	private DownloadPage open(Intent intent) {
		// The extra makes HomeActivity open the download page.
		mHome.newIntent(intent.putExtra("OpenDownloadPage", true));
		idle();
		return page();
	}

	private DownloadPage page() {
		// The page sits two LocalActivityManagers deep: Home's "local" group, then the page under
		// its class name.
		ActivityGroup local = (ActivityGroup) mHome.get().getLocalActivityManager().getActivity("local");
		return (DownloadPage) local.getLocalActivityManager().getActivity(DownloadPage.class.getName());
	}

	/** Each row's title, and its progress text where it shows. */
	private static List<String> rows(DownloadPage page) {
		ListView list = (ListView) page.findViewById(R.id.mlist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView progress = (TextView) row.findViewById(R.id.progress_text);
			// Progress text is appended only when visible: "Running 25%" for 250 of 1000 bytes,
			// nothing for a total of -1.
			rows.add(((TextView) row.findViewById(R.id.song_title)).getText()
					+ (progress.getVisibility() == View.VISIBLE ? " " + progress.getText() : ""));
		}
		return rows;
	}

	/** A long press on row i, then item of the dialog it offers. */
	private static List<String> longPress(DownloadPage page, int i) {
		ListView list = (ListView) page.findViewById(R.id.mlist);
		// A null menu and an AdapterContextMenuInfo for row i are enough for the page to answer
		// with a dialog listing the actions.
		page.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(i, null, list), i, 0));
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_main);
		List<String> texts = new ArrayList<String>();
		for (int j = 0; j < items.getAdapter().getCount(); j++) {
			texts.add(items.getAdapter().getItem(j).toString());
		}
		return texts;
	}

	private void choose(int item) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_main);
		// Clicks the item by position, with no view.
		items.performItemClick(null, item, 0);
		idle();
	}

	private void menu(int item) {
		ActivityGroup local = (ActivityGroup) mHome.get().getLocalActivityManager().getActivity("local");
		RoboMenu menu = new RoboMenu(local);
		// Prepared, then selected on the local group; the action asks for confirmation, which the
		// positive button gives.
		local.onPrepareOptionsMenu(menu);
		local.onOptionsItemSelected(menu.findItem(item));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theTabsListTheRowsWithTheirActions() throws Exception {
		// Three unfinished rows and two finished ones with files; the downloading tab lists the
		// unfinished in insertion order.
		long running = row("Running", 192, 250, 1000, null);
		long unsized = row("Unsized", 192, 4000, -1, null);
		long failed = row("Failed", 491, 0, -1, null);
		row("One", 200, 160000, 160000, file("One"));
		File two = file("Two");
		row("Two", 200, 160000, 160000, two);
		DownloadPage page = open(new Intent());
		assertEquals(Arrays.asList("Running 25%", "Unsized", "Failed"), rows(page));

		ListView list = (ListView) page.findViewById(R.id.mlist);
		// The first press moves the unsized row from 192 to 193.
		list.getAdapter().getView(1, null, list).findViewById(R.id.download_pause_start).performClick();
		assertEquals(193, status(unsized));
		// The row is rebuilt from status 193 before the second press, which sets 190.
		idle();
		list.getAdapter().getView(1, null, list).findViewById(R.id.download_pause_start).performClick();
		assertEquals(190, status(unsized));

		// A failed row offers retry and delete; retry sets it to 190.
		assertEquals(Arrays.asList(mApp.getString(R.string.download_retry), mApp.getString(R.string.delete)), longPress(page, 2));
		choose(0);
		assertEquals(190, status(failed));
		// A running row offers only cancel, which deletes the row, so status reads -1.
		assertEquals(Arrays.asList(mApp.getString(R.string.download_menu_cancel)), longPress(page, 0));
		choose(0);
		assertEquals(-1, status(running));
		// Cancel all sends one broadcast and empties the tab, which then shows the empty view.
		menu(R.id.download_menu_cancel_all);
		assertEquals(1, mCancels.size());
		assertEquals(Arrays.asList(), rows(page));
		assertEquals(View.VISIBLE, page.findViewById(R.id.empty).getVisibility());

		// The downloaded tab lists the finished rows.
		page.findViewById(R.id.downloaded).performClick();
		idle();
		assertEquals(Arrays.asList("One", "Two"), rows(page));
		assertEquals(View.GONE, page.findViewById(R.id.empty).getVisibility());
		// Clicking "Two" plays its file with both finished songs queued and starts
		// MediaPlaybackActivity; the wait polls until that activity is next.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Host.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null
				&& MediaPlaybackActivity.class.getName().equals(shadowOf(mApp).peekNextStartedActivity().getComponent().getClassName()));
		assertEquals(two.getPath(), MusicUtils.getPlayingPath());
		assertEquals(2, MusicUtils.sService.getQueueLength());
		shadowOf(mApp).clearNextStartedActivities();
		// The playback button opens the player again.
		page.findViewById(R.id.btn_playback).performClick();
		assertEquals(MediaPlaybackActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// A finished row offers preview and delete; delete removes the row but leaves the file on
		// storage.
		assertEquals(Arrays.asList(mApp.getString(R.string.preview), mApp.getString(R.string.delete)), longPress(page, 0));
		choose(1);
		assertEquals(Arrays.asList("Two"), rows(page));
		assertTrue(two.exists());
		// Clear all empties the downloaded tab.
		menu(R.id.download_menu_clear_all);
		assertEquals(Arrays.asList(), rows(page));
	}

	@Test
	public void aTabWithoutRowsShowsTheEmptyText() throws Exception {
		// With only a failed row, the downloading tab has it and the downloaded tab is empty.
		row("Failed", 491, 0, -1, null);
		DownloadPage page = open(new Intent());
		assertEquals(View.GONE, page.findViewById(R.id.empty).getVisibility());
		page.findViewById(R.id.downloaded).performClick();
		idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void aCursorWithoutTheOptionalColumnsShowsItsRows() {
		// The cursor lacks description and other optional columns; the artist text falls back to
		// unknown_artist.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "title", "uri", "_data", "status", "current_bytes", "total_bytes", "control" });
		c.addRow(new Object[] { 1, "Plain", "http://music.tortanor.example/h9/plain.mp3", null, 190, 0, -1, 0 });
		View row = new DownloadAdapter(mApp, c).getView(0, null, null);
		assertEquals(mApp.getString(R.string.unknown_artist), ((TextView) row.findViewById(R.id.song_artist)).getText().toString());
	}

	@Test
	public void notificationsShowTheDownloadAndOpenTheDownloadedTab() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// gone.mp3 gets 404; other files announce 32000 bytes, send the first half and hold the
		// rest until release counts down, keeping the download running for the first checks.
		StubServer.start().route("music.tortanor.example/h9/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("gone.mp3")) {
				StubServer.send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			exchange.sendResponseHeaders(200, 32000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16000]);
			out.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(new byte[16000]);
			out.close();
		});
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		MusicUtils.downloadSong(mApp, new Song("Slow", "Band", "Album", "http://music.tortanor.example/h9/slow.mp3"));
		Cursor c = mResolver.query(Downloads.CONTENT_URI, new String[] { "_id" }, null, null, null);
		c.moveToFirst();
		// The notification for a download uses its row id, so n names both.
		int n = c.getInt(0);
		c.close();
		Host.startServices(DownloadService.class);
		Host.idleUntil(() -> shadowOf(nm).getNotification(n) != null);
		Notification running = shadowOf(nm).getNotification(n);
		assertEquals("Slow", shadowOf(running).getContentTitle());
		assertEquals(mApp.getString(R.string.download_running), shadowOf(running).getContentText());
		// Running, the notification is ongoing; once complete it is not.
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		release.countDown();
		String complete = mApp.getString(R.string.notification_download_complete);
		Host.idleUntil(() -> complete.equals(shadowOf(shadowOf(nm).getNotification(n)).getContentText()));
		Notification done = shadowOf(nm).getNotification(n);
		assertFalse((done.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		MusicUtils.downloadSong(mApp, new Song("Gone", "Band", "Album", "http://music.tortanor.example/h9/gone.mp3"));
		Host.startServices(DownloadService.class);
		// The next row, n + 1, fails on the 404: status 491 and a notification with the failure
		// text.
		Host.idleUntil(() -> status(n + 1) == 491 && shadowOf(nm).getNotification(n + 1) != null);
		assertEquals(mApp.getString(R.string.notification_download_failed), shadowOf(shadowOf(nm).getNotification(n + 1)).getContentText());

		shadowOf(mApp).clearNextStartedActivities();
		// The completed notification's intent starts HomeActivity with OpenDownloadPage; handing
		// it back opens the local tab on the downloaded list.
		done.contentIntent.send();
		Host.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent home = shadowOf(mApp).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("OpenDownloadPage", false));
		mHome.newIntent(home);
		idle();
		DownloadPage page = page();
		assertNotNull(page);
		assertEquals(HomeActivity.INDEX_LOCAL_TAB, mHome.get().getCurrentTabIndex());
		assertTrue(page.findViewById(R.id.downloaded).isSelected());
		assertEquals(Arrays.asList("Slow"), rows(page));
		// Opening the downloaded tab this way also clears the completed notification.
		assertNull(shadowOf(nm).getNotification(n));
	}
}
