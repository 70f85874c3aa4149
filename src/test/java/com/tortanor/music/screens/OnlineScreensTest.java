/*
 * Drives the Online tab of the Home screen end to end against a local catalog server: top
 * recommendations, recommended playlists, keyword search, paged song lists, downloads, the tab's
 * menu, Back navigation and the newsletter screen. Every test starts a fresh Home with the Online
 * tab selected; the tab is an activity group whose child screens are found by class name through
 * screen(). Helpers read list rows by building each adapter view anew, tap rows by position, and
 * wait with Host.idleUntil for work that finishes asynchronously. Started activities are taken
 * from the application's queue by started(), which drops every unrelated intent on its way.
 */
package com.tortanor.music.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.adapters.OnlineSongPageAdapter;
import com.tortanor.music.adapters.TopRecommendationListAdapter;
import com.tortanor.music.activities.OnlineActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.SubscriptionActivity;
import com.tortanor.music.activities.TopsongsActivity;
import com.tortanor.music.core.LengthwaysGroup;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.download.DownloadManager;
import com.tortanor.music.download.DownloadPage;
import com.tortanor.music.download.DownloadService;
import com.tortanor.music.host.Host;
import com.tortanor.music.host.ShadowLocalActivityManager;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.ImageManager;
import com.tortanor.music.util.WidgetUtil;
import com.tortanor.music.view.AutoLoadAdapter;
import com.tortanor.music.view.OnlineSongItem;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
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
import org.robolectric.shadows.ShadowToast;

/** The Online tab's screens, each reached from the tab as Home shows it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TortanorApplication.class, shadows = ShadowLocalActivityManager.class)
public class OnlineScreensTest {
	/**
	 * The test application, used for strings, preferences, broadcasts and the started-activity
	 * queue.
	 */
	private Application app;
	private HomeActivity home;

	/**
	 * The server is started and routed once for the whole class; the tests share it and the data
	 * it records.
	 */
	@BeforeClass
	public static void server() {
		Catalog.route(StubServer.start());
	}

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		home = Host.startHome();
		// Each test begins on the Online tab, so the tab's first screen is already loading.
		home.findViewById(R.id.tab_online).performClick();
	}

	private LengthwaysGroup tab() {
		// The Online tab's group activity, registered with Home's activity manager under the id
		// "online".
		return (LengthwaysGroup) home.getLocalActivityManager().getActivity("online");
	}

	/** The screen of the Online tab, once shown. */
	private <T extends Activity> T screen(Class<T> cls) {
		// The group registers each child screen under its class name, so the lookup returns the
		// last screen of that class it opened, or null if none has been opened.
		return cls.cast(((ActivityGroup) tab()).getLocalActivityManager().getActivity(cls.getName()));
	}

	private static List<String> rows(ListView list, int text) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Header and footer rows are skipped, so index 0 of the result is the first data row even
		// where tap() positions count a header.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(text)).getText().toString());
		}
		return rows;
	}

	private static void tap(ListView list, int position) {
		// The adapter view is built just for the click; the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Waits for the next started activity of cls (any for null), skipping others. */
	private Intent started(Class<?> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		Host.idleUntil(() -> {
			// Drains intents until one matches; unmatched ones are consumed and lost, so a later
			// call cannot find them. With cls null the first intent matches, even one without a
			// component.
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
				if (cls == null || i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		// The failure message names the class that was never started.
		assertNotNull(cls + " not started", found[0]);
		return found[0];
	}

	private ListView topList() throws InterruptedException {
		ListView top = (ListView) screen(OnlineActivity.class).findViewById(R.id.list_recommendation);
		// The list stays hidden until its data arrives, so both the adapter and the visibility are
		// awaited.
		Host.idleUntil(() -> top.getAdapter() != null && top.getVisibility() == View.VISIBLE);
		return top;
	}

	@Test
	public void topRecommendationsPlayASongOrOpenATypesPlaylists() throws Exception {
		ListView top = topList();
		// Song rows come first, then the playlist types.
		assertEquals(Arrays.asList("月亮代表我的心", "Yesterday", "Hey Jude", "Billboard", "UK Chart", "Top songs by year"),
				rows(top, R.id.song_title));

		// A song row starts playback and opens the player.
		tap(top, 1);
		started(MediaPlaybackActivity.class);
		Host.idleUntil(() -> MusicUtils.getCurrentMusic() != null);
		assertEquals("Yesterday", MusicUtils.getCurrentMusic().getTitle());

		((Song) top.getAdapter().getItem(2)).setLink("null");
		tap(top, 2);
		OnlineSongsActivity search = screen(OnlineSongsActivity.class);
		assertEquals("Hey Jude", search.getIntent().getStringExtra(OnlineSongsActivity.EXTRA_KEYWORD));
		// Returns the tab to the recommendation screen before the next tap.
		tab().displayPreWindow();

		// A type row opens a screen that lists that type's playlists.
		tap(top, 3);
		TopsongsActivity billboard = screen(TopsongsActivity.class);
		ListView playlists = (ListView) billboard.findViewById(R.id.list_main);
		Host.idleUntil(() -> playlists.getAdapter() != null);
		assertEquals("Billboard", ((TextView) billboard.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Billboard Classics"), rows(playlists, R.id.text_title));
		// Position 1 here is the first playlist, as this list's position 0 is a header.
		tap(playlists, 1);
		OnlineSongsActivity songs = screen(OnlineSongsActivity.class);
		// The songs screen receives the playlist's id and shows its title.
		assertEquals(23, songs.getIntent().getLongExtra(OnlineSongsActivity.EXTRA_ID, 0));
		assertEquals("Billboard Classics", ((TextView) songs.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void topRecommendationsWithoutTypesListTheirSongs() throws Exception {
		// the tab's own load ends inside the test
		topList();
		// A list built by hand with one song and no playlist type.
		TopRecommendationList list = new TopRecommendationList();
		list.addSongs(new Song("Yesterday", "The Beatles", "Help!", "http://music.tortanor.example/mp3/4.mp3"));
		list.setPlayListType(null);
		// Without a type the adapter has just the song row, and building it must not fail.
		assertEquals(1, new TopRecommendationListAdapter(screen(OnlineActivity.class), list).getCount());
	}

	@Test
	public void recommendedPlaylistsOpenTheirSongs() throws Exception {
		Gallery gallery = (Gallery) screen(OnlineActivity.class).findViewById(R.id.gallery);
		Host.idleUntil(() -> gallery.getAdapter() != null);
		View first = gallery.getAdapter().getView(0, null, gallery);
		// Each gallery item carries its playlist in its tag.
		PlayList sunny = (PlayList) first.getTag();
		assertEquals("Sunny Morning", sunny.getTitle());
		// The cover download finishes asynchronously; once it is cached, it must load as a bitmap.
		Host.idleUntil(() -> ImageManager.getInstance().isImageCacheValid(sunny.getCoverLink()));
		assertNotNull(ImageManager.getInstance().loadBitmapFromUrl(sunny.getCoverLink()));
		gallery.performItemClick(first, 0, 0);
		OnlineSongsActivity songs = screen(OnlineSongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.list_main);
		Host.idleUntil(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Yesterday", "Hey Jude", "Imagine", "Blue River"), rows(list, R.id.song_title));
	}

	/** Opens the keyword search of the Online tab as Home's search drawer does. */
	private OnlineSongsActivity search(String keyword) throws InterruptedException {
		android.widget.SlidingDrawer drawer = (android.widget.SlidingDrawer) home.findViewById(R.id.tab_search);
		drawer.open();
		((EditText) drawer.findViewById(R.id.edit_keyword)).setText(keyword);
		// Submitting the search opens the songs screen inside the Online tab.
		drawer.findViewById(R.id.button_search).performClick();
		return screen(OnlineSongsActivity.class);
	}

	private static OnlineSongPageAdapter songs(ListView list) {
		// The list's adapter is wrapped, so the paged song adapter is unwrapped first.
		return (OnlineSongPageAdapter) WidgetUtil.getActualAdapter(list.getAdapter());
	}

	@Test
	public void playlistSongsLoadPageByPageAndTapsPlayOrPause() throws Exception {
		Host.mediaInfo();
		int page = AutoLoadAdapter.ITEM_COUNT_PER_PAGE;
		// Pages of 3 force the 4 songs of the playlist into two loads; the static value is
		// restored in finally because every later test shares it.
		AutoLoadAdapter.ITEM_COUNT_PER_PAGE = 3;
		try {
			ListView top = topList();
			tap(top, 3);
			ListView playlists = (ListView) screen(TopsongsActivity.class).findViewById(R.id.list_main);
			Host.idleUntil(() -> playlists.getAdapter() != null);
			tap(playlists, 1);
			ListView list = (ListView) screen(OnlineSongsActivity.class).findViewById(R.id.list_main);
			// Waits for both pages: 3 songs, then 1, and no load still running.
			Host.idleUntil(() -> list.getAdapter() != null && songs(list).getCount() == 4 && !songs(list).isLoadingMore());
			// Real time and one more looper pass let any late page callback land before the rows
			// are read.
			Thread.sleep(300);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList("Yesterday", "Hey Jude", "Let It Be", "Imagine"), rows(list, R.id.song_title));
			// A page shorter than the page size means no more data.
			assertFalse(songs(list).hasMoreData(0, 0, 0));
		} finally {
			AutoLoadAdapter.ITEM_COUNT_PER_PAGE = page;
		}

		ListView list = (ListView) screen(OnlineSongsActivity.class).findViewById(R.id.list_main);
		// Position 2 is the second song, as position 0 is a header; a tap on the row that is
		// playing pauses it and the next tap resumes it.
		tap(list, 2);
		started(MediaPlaybackActivity.class);
		Host.idleUntil(() -> MusicUtils.isPlaying());
		assertEquals("Hey Jude", MusicUtils.getCurrentMusic().getTitle());
		tap(list, 2);
		assertFalse(MusicUtils.isPlaying());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		tap(list, 2);
		assertTrue(MusicUtils.isPlaying());
		assertEquals("Hey Jude", MusicUtils.getCurrentMusic().getTitle());
		// The playback button of the songs screen opens the player.
		screen(OnlineSongsActivity.class).findViewById(R.id.btn_playback).performClick();
		started(MediaPlaybackActivity.class);
	}

	@Test
	public void webSearchShowsEachSitesSongsRecordsTheKeywordAndSearchesAgain() throws Exception {
		Host.mediaInfo();
		// The keyword is sent to every search site; 6 songs come back in all.
		OnlineSongsActivity search = search("beatles");
		ListView list = (ListView) search.findViewById(R.id.list_main);
		Host.idleUntil(() -> list.getAdapter() != null && songs(list).getCount() == 6);
		List<String> found = rows(list, R.id.song_title);
		// Sorted because the sites' results may arrive in either order.
		java.util.Collections.sort(found);
		assertEquals(Arrays.asList("Hey Jude", "Hey Jude", "Let It Be", "Yesterday", "Yesterday", "Yesterday"), found);
		String[] recorded = new String[1];
		// The server records the songs linked to a keyword. get() returns an empty string on
		// failure and "[]" has length 2, so the wait only ends at a non-empty array.
		Host.idleUntil(() -> (recorded[0] = get("http://music.tortanor.example/m/keyword/search?keyword=beatles")).length() > 2);
		org.json.JSONArray linked = new org.json.JSONArray(recorded[0]);
		assertEquals(2, linked.length());
		assertEquals("http://music.tortanor.example/mp3/4.mp3", linked.getJSONObject(0).getString("Link"));

		EditText keyword = (EditText) search.findViewById(R.id.edit_keyword);
		// A keyword of only a space is rejected with a toast and starts no search.
		keyword.setText(" ");
		search.findViewById(R.id.button_search).performClick();
		assertEquals(app.getString(R.string.toast_keyword_null), ShadowToast.getTextOfLatestToast());
		keyword.setText("imagine");
		// A new keyword replaces the earlier results entirely.
		search.findViewById(R.id.button_search).performClick();
		Host.idleUntil(() -> rows(list, R.id.song_title).equals(Arrays.asList("Imagine")));
		assertEquals(Arrays.asList("Imagine"), rows(list, R.id.song_title));

		// A long press on the result row opens a menu dialog titled with the song, offering
		// preview and download.
		list.showContextMenuForChild(list.getChildAt(1));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Imagine", ((TextView) menu.findViewById(R.id.text_title)).getText().toString());
		ListView items = (ListView) menu.findViewById(R.id.list_main);
		assertEquals(Arrays.asList(app.getString(R.string.preview), app.getString(R.string.download)), texts(items));
		// Preview plays the song in the player.
		tap(items, 0);
		started(MediaPlaybackActivity.class);
		Host.idleUntil(() -> MusicUtils.getCurrentMusic() != null);
		assertEquals("Imagine", MusicUtils.getCurrentMusic().getTitle());
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The menu's adapter items are read through their toString values.
			texts.add(list.getAdapter().getItem(i).toString());
		}
		return texts;
	}

	private static String get(String url) {
		// Opens the URL directly on the test thread and reads the whole body as UTF-8.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** The download level that the song's row shows. */
	private static int level(ListView list, int row) {
		OnlineSongItem item = (OnlineSongItem) list.getAdapter().getView(row, null, list);
		// The download button must be visible for the row's level to mean anything.
		assertEquals(View.VISIBLE, item.getDownloadImageButton().getVisibility());
		// The drawable level stands for the row's download state; the tests expect 0 before a
		// download, 1 while loading, 2 when done and 3 when it failed.
		return item.getDownloadImageButton().getDrawable().getLevel();
	}

	private static void download(ListView list, int row) {
		((OnlineSongItem) list.getAdapter().getView(row, null, list)).getDownloadImageButton().performClick();
	}

	@Test
	public void aResultRowFollowsItsDownload() throws Exception {
		ListView list = (ListView) search("imagine").findViewById(R.id.list_main);
		Host.idleUntil(() -> list.getAdapter() != null);
		assertEquals(0, level(list, 1));
		// A tap queues the download, and the row shows loading.
		download(list, 1);
		Host.idleUntil(() -> level(list, 1) == 1);
		assertEquals(1, level(list, 1));
		// The queued download runs only once the service is started, and the row then shows done.
		Host.startServices(DownloadService.class);
		Host.idleUntil(() -> level(list, 1) == 2);
		assertEquals(2, level(list, 1));

		Song song = songs(list).getItem(0);
		// A link made unique with the time, so no earlier download record can match it.
		String link = "http://music.tortanor.example/h8/" + System.nanoTime() + ".mp3";
		song.setLink(link);
		// Resetting the state lets the same row be downloaded again with the new link.
		song.setDownloadState(0);
		download(list, 1);
		Host.idleUntil(() -> level(list, 1) == 1);
		Host.startServices(DownloadService.class);
		// This download ends failed, which the row shows and the download table records.
		Host.idleUntil(() -> level(list, 1) == 3);
		assertEquals(3, level(list, 1));
		assertEquals(DownloadManager.LINK_LOAD_FAILED, DownloadManager.getDownloadStatusByLink(app.getContentResolver(), link));
		// Tapping a failed row queues it again.
		download(list, 1);
		Host.idleUntil(() -> level(list, 1) == 1);
		assertEquals(1, level(list, 1));

		// A cancel broadcast naming the link sets the row back to no download.
		app.sendBroadcast(new Intent("tortanor.int.action.DOWNLOAD_CANCEL").putExtra("link", link));
		Host.idleUntil(() -> level(list, 1) == 0);
		assertEquals(0, level(list, 1));
	}

	private Menu menu() {
		// A fresh menu each time, prepared by the tab so that it holds the items valid for its
		// current screen.
		Menu menu = new RoboMenu(tab());
		tab().onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menusRefreshOpenDownloadsShareRateAndShowAbout() throws Exception {
		topList();
		Menu menu = menu();
		// The newsletter item is hidden in this state.
		assertFalse(menu.findItem(R.id.menu_item_newsletter).isVisible());
		// Share starts a send intent with the app name as its subject.
		tab().onOptionsItemSelected(menu.findItem(R.id.menu_item_share));
		Intent share = started(null);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Without the market package installed, rating only shows a toast; after installing it,
		// rating opens the market page for this app.
		tab().onOptionsItemSelected(menu.findItem(R.id.menu_item_rating));
		assertEquals(app.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
		PackageInfo market = new PackageInfo();
		market.packageName = OnlineActivity.MARKET_PACKAGE_NAME;
		shadowOf(app.getPackageManager()).installPackage(market);
		tab().onOptionsItemSelected(menu.findItem(R.id.menu_item_rating));
		assertEquals("market://details?id=" + app.getPackageName(), started(null).getDataString());
		tab().onOptionsItemSelected(menu.findItem(R.id.menu_item_about));
		Dialog about = ShadowDialog.getLatestDialog();
		// The about dialog shows the app name and its version.
		assertEquals(app.getString(R.string.tortanor_music) + " V 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		tap(topList(), 4);
		TopsongsActivity chart = screen(TopsongsActivity.class);
		ListView playlists = (ListView) chart.findViewById(R.id.list_main);
		Host.idleUntil(() -> playlists.getAdapter() != null);
		// Refreshing must replace the adapter, so the old one is kept for comparison.
		ListAdapter before = playlists.getAdapter();
		tab().onOptionsItemSelected(menu().findItem(R.id.menu_item_refresh));
		Host.idleUntil(() -> playlists.getAdapter() != before);
		assertEquals(Arrays.asList("UK Chart Gold"), rows(playlists, R.id.text_title));
		tab().onOptionsItemSelected(menu().findItem(R.id.menu_item_download_management));
		// Download management opens the download page inside the Online tab.
		assertNotNull(screen(DownloadPage.class));
	}

	/** The Back key, pressed and released on Home. */
	private void back() {
		// Home must consume the key press so that the tab handles Back.
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backInTheTabReturnsToThePreviousScreen() throws Exception {
		tap(topList(), 3);
		ListView playlists = (ListView) screen(TopsongsActivity.class).findViewById(R.id.list_main);
		Host.idleUntil(() -> playlists.getAdapter() != null);
		tap(playlists, 1);
		View songs = screen(OnlineSongsActivity.class).getWindow().getDecorView();
		View types = screen(TopsongsActivity.class).getWindow().getDecorView();
		// The screen below the top one stays attached but is hidden.
		assertEquals(View.INVISIBLE, types.getVisibility());
		back();
		assertEquals(View.VISIBLE, types.getVisibility());
		assertFalse(screen(TopsongsActivity.class).isFinishing());
		// Back removes the top screen's window from the group and shows the one below without
		// finishing it.
		assertNull(songs.getParent());
		back();
		assertEquals(View.VISIBLE, screen(OnlineActivity.class).getWindow().getDecorView().getVisibility());
		assertNull(types.getParent());
		// On the tab's first screen, Back shows a dialog and Home keeps running.
		back();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void newsletterSubscribesAValidEmailAndOpensItsLinks() throws Exception {
		// An agreement accepted eight days ago, 8 × 86400000 ms, makes the next Home start the
		// newsletter screen.
		app.getSharedPreferences("tortanor_first_launch", 0).edit().putLong("eula_accepted", System.currentTimeMillis() - 8 * 86400000L).commit();
		HomeActivity later = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent open = shadowOf(later).getNextStartedActivity();
		SubscriptionActivity newsletter = Robolectric.buildActivity(SubscriptionActivity.class, open).setup().get();
		EditText email = (EditText) newsletter.findViewById(R.id.edit_email);
		// An address whose domain has no dot is rejected with a toast and the screen stays open.
		email.setText("someone@mail");
		newsletter.findViewById(R.id.button_subscription_done).performClick();
		assertEquals(app.getString(R.string.toast_subscription_illegal_email), ShadowToast.getTextOfLatestToast());
		assertFalse(newsletter.isFinishing());

		// Each link opens its page in a browser intent.
		newsletter.findViewById(R.id.text_subscription_mobosquare).performClick();
		assertEquals("http://www.sdk-vendor.example/developer/features/newsletter", started(null).getDataString());
		TextView policy = (TextView) newsletter.findViewById(R.id.text_subscription_privacy_policy);
		URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
		// The privacy-policy text holds a URL span, and clicking the first span opens it.
		links[0].onClick(policy);
		assertEquals("http://services.app-vendor.example/static/v3/user/templates/PrivatePolicy.htm", started(null).getDataString());

		email.setText("someone@mail.example");
		newsletter.findViewById(R.id.button_subscription_done).performClick();
		// A valid address is subscribed in the background; the screen closes once that finishes.
		Host.idleUntil(() -> newsletter.isFinishing());
		assertEquals(app.getString(R.string.toast_subscription_successful), ShadowToast.getTextOfLatestToast());
		// The success is stored in the first-launch preferences.
		assertTrue(app.getSharedPreferences("tortanor_first_launch", 0).getBoolean("subscription_successful", false));

		SubscriptionActivity again = Robolectric.buildActivity(SubscriptionActivity.class, open).setup().get();
		// A new newsletter screen shows the address stored earlier; cancel closes it.
		assertEquals("someone@mail.example", ((EditText) again.findViewById(R.id.edit_email)).getText().toString());
		again.findViewById(R.id.button_subscription_cancel).performClick();
		assertTrue(again.isFinishing());
	}

	/** Subscribes from a newsletter screen, then closes it. */
	private WeakReference<Activity> subscribeAndClose() throws Exception {
		// The screen lives only inside this method, so the caller holds nothing but the weak
		// reference.
		ActivityController<SubscriptionActivity> screen = Robolectric.buildActivity(SubscriptionActivity.class).setup();
		((EditText) screen.get().findViewById(R.id.edit_email)).setText("someone@mail.example");
		screen.get().findViewById(R.id.button_subscription_done).performClick();
		Host.idleUntil(() -> screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Destroyed but still reachable through the controller until this frame returns.
		return new WeakReference<Activity>(screen.get());
	}

	@Test
	public void aClosedNewsletterIsNotKeptByTheSubscription() throws Exception {
		topList();
		WeakReference<Activity> closed = subscribeAndClose();
		// the host's own record of the toasts and dialogs shown
		ShadowToast.reset();
		// These shadows record the toasts and dialogs shown, and those can reach the closed
		// screen, so they are cleared before checking.
		ShadowAlertDialog.reset();
		ShadowDialog.reset();
		// At most 20 collections, about a second, for the screen to become unreachable.
		for (int i = 0; i < 20 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(closed.get());
	}

	@Test
	public void aNewSearchShowsOnlyItsOwnSongsAndANoResultSearchSaysSo() throws Exception {
		OnlineSongsActivity search = search("beatles");
		ListView list = (ListView) search.findViewById(R.id.list_main);
		Host.idleUntil(() -> list.getAdapter() != null && songs(list).getCount() == 6);
		EditText keyword = (EditText) search.findViewById(R.id.edit_keyword);
		keyword.setText("blue river");
		search.findViewById(R.id.button_search).performClick();
		Host.idleUntil(() -> rows(list, R.id.song_title).contains("Blue River"));
		// Only the new search's song is shown, none of the earlier results.
		assertEquals(Arrays.asList("Blue River"), rows(list, R.id.song_title));

		keyword.setText("no such song");
		search.findViewById(R.id.button_search).performClick();
		TextView none = (TextView) search.findViewById(R.id.loading_result);
		Host.idleUntil(() -> none.getVisibility() == View.VISIBLE);
		// A search with no result hides the list and shows the no-result message instead.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(app.getString(R.string.no_search_result), none.getText().toString());
	}

	@Test
	public void withoutNetworkTapsOnlyOfferTheNetworkSettings() throws Exception {
		ListView top = topList();
		Gallery gallery = (Gallery) screen(OnlineActivity.class).findViewById(R.id.gallery);
		Host.idleUntil(() -> gallery.getAdapter() != null);
		// No active network from here on.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A tap on a playlist now only shows the network-error alert, as the check of its title
		// proves.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		assertEquals(app.getString(R.string.mobosquare_network_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tap(top, 3);
		// A tap on a type opens no screen in the tab either.
		assertTrue(tab().isCacheEmpty());
	}


	@Test
	public void theTopListTakesTheServersSongsAfterTheStoredOnes() throws Exception {
		// The first load is let finish before the stored playlist is changed.
		topList();
		// Playlist 500 is reset to one stored song before a new Home is started.
		TableManager.getInstance().deleteOnlineSongsByPlaylistId(500L);
		TableManager.getInstance().insertOnlineSongAndToPlaylist(new Song("Old Song", "Band", "Album", "http://music.tortanor.example/mp3/2.mp3"), 500L);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tab_online).performClick();
		ListView top = topList();
		// The stored song is shown first; the test waits until the server's songs arrive.
		Host.idleUntil(() -> rows(top, R.id.song_title).contains("Yesterday"));
		// Once they arrive the list holds the server's rows only, the same as in the first test.
		assertEquals(Arrays.asList("月亮代表我的心", "Yesterday", "Hey Jude", "Billboard", "UK Chart", "Top songs by year"),
				rows(top, R.id.song_title));
	}
}
