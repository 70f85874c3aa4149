package com.tortanor.music.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.LocalActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.SongsActivity;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TortanorApplication.class)
public class LocalTabTest {
	private Application app;
	private File music;

	@BeforeClass
	public static void server() {
		Catalog.route(StubServer.start());
	}

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		Host.registerPlaybackService();
		Host.mountStorage();
		Host.mediaInfo();
		MusicUtils.bindToService(app);
		app.getSharedPreferences("tortanor_first_launch", 0).edit().putLong("eula_accepted", System.currentTimeMillis()).commit();
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
	}

	private HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** A library song; its file holds ten seconds of sound unless it is gone. */
	private Song song(String title, String artist, boolean gone) throws Exception {
		File file = new File(music, title + ".mp3");
		if (!gone) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[160000]);
			}
		}
		Song song = new Song(title, artist, "Album");
		song.setFilePath(file.getPath());
		TableManager.getInstance().insertLocalSong(song);
		return song;
	}

	/** The screen that the Local tab shows of cls. */
	private static <T extends Activity> T screen(HomeActivity home, Class<T> cls) {
		ActivityGroup group = (ActivityGroup) home.getLocalActivityManager().getActivity("local");
		return cls.cast(group.getLocalActivityManager().getActivity(cls.getName()));
	}

	/** Taps row pos of the Local tab's list (0 is the shuffle header) and returns the screen it opens. */
	private static <T extends Activity> T open(HomeActivity home, int pos, Class<T> cls) throws Exception {
		tap((ListView) screen(home, LocalActivity.class).findViewById(R.id.mlistview), pos);
		T screen = screen(home, cls);
		Host.idleUntil(() -> screen.findViewById(R.id.loading_bar) == null || screen.findViewById(R.id.loading_bar).getVisibility() != View.VISIBLE);
		return screen;
	}

	private static void tap(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	private static List<String> rows(ListView list, int text) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(text))).getText().toString());
		}
		return rows;
	}

	/** The class of the last activity started, draining the record. */
	private String started() {
		String last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			last = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
		}
		return last;
	}

	@Test
	public void songsPlayTheTappedSongPauseThePlayingOneAndSearchAGoneOne() throws Exception {
		HomeActivity home = start();
		SongsActivity songs = open(home, 1, SongsActivity.class);
		assertEquals(View.VISIBLE, songs.findViewById(R.id.result).getVisibility());
		home.getLocalActivityManager().getActivity("local").onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);

		Song alpha = song("Alpha", "Ann", false);
		song("Beta", "Bob", true);
		songs = open(home, 1, SongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.song_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("Alpha", "Beta"), rows(list, R.id.song_title));
		started();
		tap(list, 0);
		Host.idleUntil(MusicUtils::isPlaying);
		assertEquals(alpha.getFilePath(), MusicUtils.getPlayingPath());
		assertEquals(MediaPlaybackActivity.class.getName(), started());
		tap(list, 0);
		assertFalse(MusicUtils.isPlaying());

		tap(list, 1);
		Dialog search = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.notice), ((TextView) search.findViewById(R.id.text_title)).getText().toString());
		search.findViewById(R.id.button_left).performClick();
		assertEquals(HomeActivity.INDEX_ONLINE_TAB, home.getCurrentTabIndex());
		ActivityGroup online = (ActivityGroup) home.getLocalActivityManager().getActivity("online");
		assertEquals("Beta", online.getLocalActivityManager().getActivity(OnlineSongsActivity.class.getName()).getIntent()
				.getStringExtra("com.tortanor.extra.keyword"));
	}
}
