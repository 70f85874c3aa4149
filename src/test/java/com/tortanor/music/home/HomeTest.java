package com.tortanor.music.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.EulaActivity;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.LocalActivity;
import com.tortanor.music.activities.OnlineActivity;
import com.tortanor.music.activities.WelcomeActivity;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TortanorApplication.class)
public class HomeTest {
	private Application app;

	@BeforeClass
	public static void server() {
		Catalog.route(StubServer.start());
	}

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		Host.registerPlaybackService();
		Host.mountStorage();
	}

	private HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** The screen that a tab ("local" or "online") shows now. */
	private static <T extends Activity> T screen(HomeActivity home, String tab, Class<T> cls) {
		ActivityGroup group = (ActivityGroup) home.getLocalActivityManager().getActivity(tab);
		return cls.cast(group.getLocalActivityManager().getActivity(cls.getName()));
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.song_title))).getText().toString());
		}
		return rows;
	}

	private static KeyEvent back() {
		return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void firstLaunchShowsWelcomeAndEulaUntilAccepted() throws Exception {
		HomeActivity home = start();
		Intent welcome = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		WelcomeActivity hello = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		assertEquals("Tortanor Music V1.0", ((TextView) hello.findViewById(R.id.text_title)).getText().toString());
		assertTrue(hello.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		assertFalse(hello.isFinishing());
		hello.findViewById(R.id.button_next).performClick();
		assertTrue(hello.isFinishing());
		Intent eulaIntent = shadowOf(hello).getNextStartedActivity();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, back()));
		assertFalse(eula.isFinishing());
		eula.findViewById(R.id.button_cancel).performClick();
		assertTrue(eula.isFinishing());
		assertTrue(home.isFinishing());

		home = start();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		eula.findViewById(R.id.button_done).performClick();
		assertTrue(eula.isFinishing());
		assertFalse(home.isFinishing());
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
		TableManager.getInstance().insertPlaylist(trip);
		HomeActivity home = start();

		ListView library = (ListView) screen(home, "local", LocalActivity.class).findViewById(R.id.mlistview);
		assertEquals(Arrays.asList(app.getString(R.string.feeling_lucky), "Songs", "Artists", "Playlist", "Downloads", "Road trip"),
				rows(library));

		home.findViewById(R.id.tab_online).performClick();
		OnlineActivity online = screen(home, "online", OnlineActivity.class);
		ListView top = (ListView) online.findViewById(R.id.list_recommendation);
		android.widget.Gallery gallery = (android.widget.Gallery) online.findViewById(R.id.gallery);
		Host.idleUntil(() -> top.getAdapter() != null && gallery.getAdapter() != null);
		System.out.println("DBG top=" + rows(top) + " gallery=" + gallery.getAdapter().getCount());
		assertEquals(View.GONE, home.getLocalActivityManager().getActivity("local").getWindow().getDecorView().getVisibility());

		home.findViewById(R.id.tab_local).performClick();
		assertEquals(View.VISIBLE, home.getLocalActivityManager().getActivity("local").getWindow().getDecorView().getVisibility());
		assertEquals(View.GONE, home.getLocalActivityManager().getActivity("online").getWindow().getDecorView().getVisibility());
	}
}
