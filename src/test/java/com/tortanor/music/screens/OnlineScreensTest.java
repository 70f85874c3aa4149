package com.tortanor.music.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.OnlineActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.TopsongsActivity;
import com.tortanor.music.core.LengthwaysGroup;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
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

/** The Online tab's screens, each reached from the tab as Home shows it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TortanorApplication.class)
public class OnlineScreensTest {
	private Application app;
	private HomeActivity home;

	@BeforeClass
	public static void server() {
		Catalog.route(StubServer.start());
	}

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		Host.registerPlaybackService();
		Host.mountStorage();
		MusicUtils.bindToService(app);
		app.getSharedPreferences("tortanor_first_launch", 0).edit().putLong("eula_accepted", System.currentTimeMillis()).commit();
		home = Robolectric.buildActivity(HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		home.findViewById(R.id.tab_online).performClick();
	}

	private LengthwaysGroup tab() {
		return (LengthwaysGroup) home.getLocalActivityManager().getActivity("online");
	}

	/** The screen of the Online tab, once shown. */
	private <T extends Activity> T screen(Class<T> cls) {
		return cls.cast(((ActivityGroup) tab()).getLocalActivityManager().getActivity(cls.getName()));
	}

	private static List<String> rows(ListView list, int text) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(text)).getText().toString());
		}
		return rows;
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Waits for the next started activity of cls, skipping others. */
	private Intent started(Class<?> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		Host.idleUntil(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		assertNotNull(cls.getSimpleName() + " not started", found[0]);
		return found[0];
	}

	private ListView topList() throws InterruptedException {
		ListView top = (ListView) screen(OnlineActivity.class).findViewById(R.id.list_recommendation);
		Host.idleUntil(() -> top.getAdapter() != null && top.getVisibility() == View.VISIBLE);
		return top;
	}

	@Test
	public void topRecommendationsPlayASongOrOpenATypesPlaylists() throws Exception {
		ListView top = topList();
		assertEquals(Arrays.asList("月亮代表我的心", "Yesterday", "Hey Jude", "Billboard", "UK Chart", "Top songs by year"),
				rows(top, R.id.song_title));

		tap(top, 1);
		started(MediaPlaybackActivity.class);
		Host.idleUntil(() -> MusicUtils.getCurrentMusic() != null);
		assertEquals("Yesterday", MusicUtils.getCurrentMusic().getTitle());

		((Song) top.getAdapter().getItem(2)).setLink("null");
		tap(top, 2);
		OnlineSongsActivity search = screen(OnlineSongsActivity.class);
		assertEquals("Hey Jude", search.getIntent().getStringExtra(OnlineSongsActivity.EXTRA_KEYWORD));
		tab().displayPreWindow();

		tap(top, 3);
		TopsongsActivity billboard = screen(TopsongsActivity.class);
		ListView playlists = (ListView) billboard.findViewById(R.id.list_main);
		Host.idleUntil(() -> playlists.getAdapter() != null);
		assertEquals("Billboard", ((TextView) billboard.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Billboard Classics"), rows(playlists, R.id.text_title));
		tap(playlists, 1);
		OnlineSongsActivity songs = screen(OnlineSongsActivity.class);
		assertEquals(23, songs.getIntent().getLongExtra(OnlineSongsActivity.EXTRA_ID, 0));
		assertEquals("Billboard Classics", ((TextView) songs.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void recommendedPlaylistsOpenTheirSongs() throws Exception {
		Gallery gallery = (Gallery) screen(OnlineActivity.class).findViewById(R.id.gallery);
		Host.idleUntil(() -> gallery.getAdapter() != null);
		View first = gallery.getAdapter().getView(0, null, gallery);
		assertEquals("Sunny Morning", ((PlayList) first.getTag()).getTitle());
		gallery.performItemClick(first, 0, 0);
		OnlineSongsActivity songs = screen(OnlineSongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.list_main);
		Host.idleUntil(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Yesterday", "Hey Jude", "Imagine", "Blue River"), rows(list, R.id.song_title));
	}
}
