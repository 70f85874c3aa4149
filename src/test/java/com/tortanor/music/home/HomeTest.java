/*
 * Drives HomeActivity through Robolectric to check its flows: the first-launch welcome and EULA
 * screens, the local and online tabs, the search drawer, the folder scan prompt, the volume
 * overlay, the switch to InputSearchActivity when a hardware keyboard appears, the exit dialog and
 * the newsletter prompt. What home starts on launch depends on the eula_accepted timestamp and the
 * subscription flag in the tortanor_first_launch preferences, which eulaAcceptedDaysAgo writes.
 * start() builds home from the launcher intent, screen() reaches the activity a tab shows and
 * rows() reads the text of each list row.
 */
package com.tortanor.music.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.EulaActivity;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.InputSearchActivity;
import com.tortanor.music.activities.LocalActivity;
import com.tortanor.music.activities.OnlineActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.SubscriptionActivity;
import com.tortanor.music.activities.WelcomeActivity;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.Song;
import com.tortanor.music.view.VolumeView;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Application app;

	@BeforeClass
	public static void server() {
		Catalog.route(StubServer.start());
	}

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		// Each test gets a registered playback service and mounted storage before home starts.
		Host.registerPlaybackService();
		Host.mountStorage();
	}

	private void eulaAcceptedDaysAgo(int days) {
		app.getSharedPreferences("tortanor_first_launch", 0).edit()
				.putLong("eula_accepted", System.currentTimeMillis() - days * 86400000L).commit();
	}

	private HomeActivity start() {
		// Starts home with the package's launch intent, as a launcher tap would.
		return Robolectric.buildActivity(HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** The screen that a tab ("local" or "online") shows now. */
	private static <T extends Activity> T screen(HomeActivity home, String tab, Class<T> cls) {
		// Each tab is an ActivityGroup under its tab id, and its inner screens are keyed by class
		// name.
		ActivityGroup group = (ActivityGroup) home.getLocalActivityManager().getActivity(tab);
		return cls.cast(group.getLocalActivityManager().getActivity(cls.getName()));
	}

	/** The text of each row of a list: the row itself or its view with id text. */
	private static List<String> rows(ListView list, int text) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Rows that are TextViews are read directly; any other row must contain a TextView
			// with the given id.
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(text))).getText().toString());
		}
		return rows;
	}

	private static KeyEvent back() {
		return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void firstLaunchShowsWelcomeAndEulaUntilAccepted() throws Exception {
		HomeActivity home = start();
		// Without an accepted EULA, home opens the welcome screen first.
		Intent welcome = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		WelcomeActivity hello = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		assertEquals("Tortanor Music V1.0", ((TextView) hello.findViewById(R.id.text_title)).getText().toString());
		// Back is consumed on the welcome screen without closing it; only the next button moves
		// on.
		assertTrue(hello.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		assertFalse(hello.isFinishing());
		hello.findViewById(R.id.button_next).performClick();
		assertTrue(hello.isFinishing());
		Intent eulaIntent = shadowOf(hello).getNextStartedActivity();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		assertFalse(eula.isFinishing());
		// Cancelling the EULA closes both the EULA screen and home.
		eula.findViewById(R.id.button_cancel).performClick();
		assertTrue(eula.isFinishing());
		assertTrue(home.isFinishing());

		home = start();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The EULA intent from the first run is reused, since the second welcome screen is not
		// driven.
		eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		eula.findViewById(R.id.button_done).performClick();
		assertTrue(eula.isFinishing());
		assertFalse(home.isFinishing());
		// Accepting stores a positive timestamp, which makes the third start open nothing.
		assertTrue(app.getSharedPreferences("tortanor_first_launch", 0).getLong("eula_accepted", 0) > 0);

		home = start();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void tabsShowTheLibraryAndTheOnlineRecommendations() throws Exception {
		PlayList trip = new PlayList();
		trip.setTitle("Road trip");
		trip.setType("Custom");
		trip.setCategory(PlayListCategory.User);
		// A user playlist is expected after the fixed library rows.
		TableManager.getInstance().insertPlaylist(trip);
		HomeActivity home = start();

		ListView library = (ListView) screen(home, "local", LocalActivity.class).findViewById(R.id.mlistview);
		// Passing 0 as the id relies on each library row being a TextView itself.
		assertEquals(Arrays.asList(app.getString(R.string.feeling_lucky), "Songs", "Artists", "Playlist", "Downloads", "Road trip"),
				rows(library, 0));

		home.findViewById(R.id.tab_online).performClick();
		OnlineActivity online = screen(home, "online", OnlineActivity.class);
		ListView top = (ListView) online.findViewById(R.id.list_recommendation);
		android.widget.Gallery gallery = (android.widget.Gallery) online.findViewById(R.id.gallery);
		// The online screen fills both lists from the stub server, so the test waits for both
		// adapters.
		Host.idleUntil(() -> top.getAdapter() != null && gallery.getAdapter() != null);
		assertEquals(Arrays.asList("月亮代表我的心", "Yesterday", "Hey Jude", "Billboard", "UK Chart", "Top songs by year"), rows(top, R.id.song_title));
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("Sunny Morning", ((PlayList) gallery.getAdapter().getView(0, null, gallery).getTag()).getTitle());
		// Selecting a tab hides the other tab's window and shows its own.
		assertEquals(View.GONE, home.getLocalActivityManager().getActivity("local").getWindow().getDecorView().getVisibility());

		home.findViewById(R.id.tab_local).performClick();
		assertEquals(View.VISIBLE, home.getLocalActivityManager().getActivity("local").getWindow().getDecorView().getVisibility());
		assertEquals(View.GONE, home.getLocalActivityManager().getActivity("online").getWindow().getDecorView().getVisibility());
	}

	@Test
	public void searchDrawerLoadsTipsAndSearchesInTheOnlineTab() throws Exception {
		// A EULA accepted today keeps both the welcome screen and the newsletter from starting.
		eulaAcceptedDaysAgo(0);
		HomeActivity home = start();
		SlidingDrawer drawer = (SlidingDrawer) home.findViewById(R.id.tab_search);
		ListView tips = (ListView) drawer.findViewById(R.id.tips_list_view);
		Host.idleUntil(() -> tips.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, drawer.findViewById(R.id.tips_loading_bar).getVisibility());
		assertEquals(View.GONE, drawer.findViewById(R.id.no_search_tips).getVisibility());
		assertEquals(Arrays.asList("邓丽君", "beatles", "love", "imagine"), rows(tips, R.id.keyword));

		drawer.open();
		// While the drawer is open, back is consumed and only closes it.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		assertFalse(drawer.isOpened());

		drawer.open();
		// Tapping the second tip searches for its keyword: home switches to the online tab and
		// closes the drawer.
		tips.performItemClick(tips.getAdapter().getView(1, null, tips), 1, 1);
		assertEquals(HomeActivity.INDEX_ONLINE_TAB, home.getCurrentTabIndex());
		assertFalse(drawer.isOpened());
		assertEquals("beatles", screen(home, "online", OnlineSongsActivity.class).getIntent().getStringExtra("com.tortanor.extra.keyword"));

		drawer.open();
		EditText keyword = (EditText) drawer.findViewById(R.id.edit_keyword);
		keyword.setText("");
		// An empty keyword only shows a toast and starts no search.
		drawer.findViewById(R.id.button_search).performClick();
		assertEquals(app.getString(R.string.toast_keyword_null), ShadowToast.getTextOfLatestToast());
		keyword.setText("imagine");
		drawer.findViewById(R.id.button_search).performClick();
		assertFalse(drawer.isOpened());
		assertEquals("imagine", screen(home, "online", OnlineSongsActivity.class).getIntent().getStringExtra("com.tortanor.extra.keyword"));

		// With no active network, search shows a network error dialog and the drawer stays open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		drawer.open();
		drawer.findViewById(R.id.button_search).performClick();
		assertEquals(app.getString(R.string.mobosquare_network_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(drawer.isOpened());
	}

	@Test
	public void scanPromptScansTheCheckedFoldersIntoTheLibrary() throws Exception {
		Host.mediaStore();
		File music = Host.musicOnPhone(4, 7);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.pause(); // the Welcome screen covers Home on a first start
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// While home is paused, no scan prompt appears even after two seconds.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		home.resume();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The prompt lists the music folder found on the phone as its only item.
		assertEquals(Arrays.asList(music.getPath()), Arrays.asList(shadowOf(prompt).getItems()));

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The scan's completion toast is the signal to wait for; the database setup toast is
		// expected before it.
		Host.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.scan_complete)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.tips_init_db)));
		List<String> titles = new ArrayList<String>();
		for (Song song : TableManager.getInstance().queryLocalAllSongs()) {
			titles.add(song.getTitle());
		}
		// Sorted because the query's order is not part of what is checked.
		Collections.sort(titles);
		assertEquals(Arrays.asList("Imagine", "Yesterday"), titles);
	}

	@Test
	public void volumeKeysShowTheOverlayAndChangeTheMusicVolume() {
		HomeActivity home = start();
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 leaves room to step both up and down.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Both the down and up events are consumed, while the pair raises the volume by only one
		// step.
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		FrameLayout content = (FrameLayout) home.findViewById(android.R.id.content);
		// The overlay is expected as the last child added to the content frame.
		View overlay = content.getChildAt(content.getChildCount() - 1);
		assertTrue(overlay instanceof VolumeView);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(before + 1, ((SeekBar) overlay.findViewById(R.id.volume_seekbar)).getProgress());

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Two down presses from before plus one give before minus one.
		assertEquals(before - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The overlay hides itself after two seconds without key presses.
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void hardwareKeyboardMovesTheKeywordToInputSearchAndBack() {
		eulaAcceptedDaysAgo(0);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		SlidingDrawer drawer = (SlidingDrawer) home.findViewById(R.id.tab_search);
		drawer.open();
		((EditText) drawer.findViewById(R.id.edit_keyword)).setText("yesterday");
		Configuration keyboard = new Configuration(home.getResources().getConfiguration());
		keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		// Reporting a visible hardware keyboard makes home start InputSearchActivity for a result,
		// carrying the drawer's keyword.
		controller.configurationChange(keyboard);

		ShadowActivity.IntentForResult typing = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(HomeActivity.requestCode, typing.requestCode);
		InputSearchActivity input = Robolectric.buildActivity(InputSearchActivity.class, typing.intent).setup().get();
		EditText field = (EditText) input.findViewById(R.id.edit_keyword);
		assertEquals("yesterday", field.getText().toString());
		field.setText("hey jude");
		input.findViewById(R.id.button_search).performClick();
		assertEquals(InputSearchActivity.RESULT_CODE_SEARCH, shadowOf(input).getResultCode());

		// Delivering the result back to home runs the search with the new keyword in the online
		// tab and closes the drawer.
		shadowOf(home).receiveResult(typing.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		assertEquals(HomeActivity.INDEX_ONLINE_TAB, home.getCurrentTabIndex());
		assertEquals("hey jude", screen(home, "online", OnlineSongsActivity.class).getIntent().getStringExtra("com.tortanor.extra.keyword"));
		assertFalse(drawer.isOpened());
	}

	@Test
	public void backOnATabsFirstScreenOffersTheExitDialog() {
		eulaAcceptedDaysAgo(0);
		HomeActivity home = start();
		Activity localTab = home.getLocalActivityManager().getActivity("local");
		// Back on a tab's first screen opens the exit dialog instead of finishing.
		assertTrue(localTab.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		Button minimize = (Button) exit.findViewById(R.id.button_right);
		assertEquals(app.getString(R.string.minimize), minimize.getText().toString());
		// Minimize starts the launcher's home screen and leaves home running.
		minimize.performClick();
		assertFalse(exit.isShowing());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(home.isFinishing());

		home.findViewById(R.id.tab_online).performClick();
		Activity onlineTab = home.getLocalActivityManager().getActivity("online");
		assertTrue(onlineTab.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		exit = ShadowDialog.getLatestDialog();
		// The middle button only dismisses the dialog; the left one kills the process.
		exit.findViewById(R.id.button_middle).performClick();
		assertFalse(exit.isShowing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(onlineTab.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void newsletterOpensAWeekAfterTheEulaWithoutSubscription() {
		eulaAcceptedDaysAgo(8);
		HomeActivity home = start();
		// Eight days after accepting the EULA, with no subscription stored, home opens the
		// subscription screen.
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home = start();
		// The second start opens nothing, so the prompt shows once.
		assertNull(shadowOf(home).getNextStartedActivity());
		eulaAcceptedDaysAgo(8);
		// With the timestamp set eight days back again, the subscription flag alone keeps the
		// screen from opening.
		app.getSharedPreferences("tortanor_first_launch", 0).edit().putBoolean("subscription_successful", true).commit();
		home = start();
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
