/*
 * Plays songs through MusicUtils and the bound playback service under Robolectric. Nothing
 * asynchronous happens until idle() advances the main looper clock, so opens, song ends and mode
 * changes run only then. setUp registers the service, inserts three local songs backed by
 * temporary files of a known length, and records each playback broadcast in mBroadcasts, which
 * last() and count() search. Every song file lasts 10 seconds under Host.mediaInfo's byte rule, so
 * advancing the clock past 10000 ms ends a song. Tests cover queue navigation and play modes,
 * streaming, play counting and statistics, resuming the playing queue, a seeded queue and a file
 * that cannot open.
 */
package com.tortanor.music.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.PlayMode;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of every playback action, joined with the short names passed to count() and last().
	 */
	private static final String P = "tortanor.intent.action.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every playback broadcast received, in arrival order.
	 */
	private final List<Intent> mBroadcasts = new ArrayList<Intent>();
	private TableManager mTables;
	private Activity mActivity;
	private List<Song> mSongs;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.mediaInfo();
		Host.registerPlaybackService();
		MusicUtils.bindToService(app);
		mTables = TableManager.init(app);
		for (String name : new String[] { "One", "Two", "Three" }) {
			Song song = new Song(name, "Band", "Album");
			song.setFilePath(file(name + ".mp3", 10).getPath());
			mTables.insertLocalSong(song);
		}
		// Tests index into this list, so its order is the order queryLocalAllSongs returns.
		mSongs = mTables.queryLocalAllSongs();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "playstatechanged", "metachanged", "queuechanged", "playbackcomplete",
				"asyncopencomplete", "asyncopenfailed" }) {
			filter.addAction(P + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mBroadcasts.add(intent);
			}
		}, filter);
		// The activity that playAll is given.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs main-looper work queued during setup, such as the service binding, before any test
		// starts.
		idle(0);
	}

	/** Lets this test's AsyncTask work (the statistics update) end in this test. */
	@After
	public void tearDown() throws Exception {
		Host.awaitAsyncTasks();
	}

	/** A file that MediaPlayer reads as seconds long (Host.mediaInfo: 16 bytes a millisecond). */
	private File file(String name, int seconds) throws Exception {
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		// At 16 bytes per millisecond, 10 seconds is 160000 bytes, which reads back as 10000 ms.
		out.write(new byte[seconds * 16000]);
		out.close();
		return file;
	}

	private static void idle(long ms) {
		// idleFor advances the clock and runs whatever falls due, then idle runs anything still
		// pending at the new time, so idle(0) only drains ready work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The song that the last broadcast of action carried. */
	private Song last(String action) {
		Song song = null;
		for (Intent intent : mBroadcasts) {
			if (intent.getAction().equals(P + action)) {
				// Later matches overwrite earlier ones, so the latest broadcast of the action
				// wins; null when none arrived.
				song = intent.getParcelableExtra("currentMusic");
			}
		}
		return song;
	}

	private int count(String action) {
		int n = 0;
		for (Intent intent : mBroadcasts) {
			n += intent.getAction().equals(P + action) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Checks that the service state, the latest open broadcast and the latest state broadcast all
	 * agree on the same song.
	 */
	private void assertPlaying(Song song) {
		assertTrue(MusicUtils.isPlaying());
		assertEquals(song.getFilePath(), MusicUtils.getPlayingPath());
		assertEquals(song.getFilePath(), last("asyncopencomplete").getFilePath());
		assertEquals(Song.PLAYING_ON_GOING, last("playstatechanged").getPlayState());
	}

	@Test
	public void playsTheQueueAndFollowsTheModes() throws Exception {
		MusicUtils.playAll(mActivity, mSongs, 0);
		idle(0);
		assertPlaying(mSongs.get(0));
		MusicUtils.next();
		idle(0);
		assertPlaying(mSongs.get(1));
		MusicUtils.prev();
		idle(0);
		assertPlaying(mSongs.get(0));
		// seek returns the position it was given, and the service reports that position once the
		// looper has run.
		assertEquals(4000, MusicUtils.seek(4000));
		idle(0);
		assertEquals(4000, MusicUtils.sService.position());
		// Pausing and resuming take effect at once, with no idling in between.
		MusicUtils.pauseOrResume();
		assertFalse(MusicUtils.isPlaying());
		assertEquals(Song.PLAYING_PAUSED, MusicUtils.getCurrentMusic().getPlayState());
		MusicUtils.pauseOrResume();
		assertTrue(MusicUtils.isPlaying());

		assertSame(PlayMode.mRepeatAllMode, MusicUtils.getCurrentPlayMode());
		assertSame(PlayMode.mRepeatOneMode, MusicUtils.nextMode());
		int opened = count("asyncopencomplete");
		// Under repeat-one the song is at 4000 of 10000 ms, so 6001 ms carries it past its end and
		// the same song opens again, one more open broadcast.
		idle(6001);
		assertEquals(opened + 1, count("asyncopencomplete"));
		assertPlaying(mSongs.get(0));
		assertSame(PlayMode.mShuffleMode, MusicUtils.nextMode());
		idle(10001);
		Song shuffled = MusicUtils.getCurrentMusic();
		// Shuffle picks a song other than the one that just ended, so the first song's path must
		// differ.
		assertNotEquals(mSongs.get(0).getFilePath(), shuffled.getFilePath());
		assertPlaying(shuffled);
		assertSame(PlayMode.mRepeatAllMode, MusicUtils.nextMode());
		idle(10001);
		// Repeat-all moves to the next song in list order and wraps around, so if the shuffled
		// song is index 2, index 0 plays next.
		assertPlaying(mSongs.get((mSongs.indexOf(shuffled) + 1) % mSongs.size()));
	}

	@Test
	public void streamsAnOnlineSong() throws Exception {
		// Routes the catalog hosts so the song's link is answered.
		Catalog.route(StubServer.start());
		Song song = new Song("Yesterday", "The Beatles", "Help!", "http://music.tortanor.example/mp3/4.mp3");
		MusicUtils.playAll(mActivity, new Song[] { song }, 0);
		idle(0);
		assertTrue(MusicUtils.isPlaying());
		assertEquals(song.getLink(), last("asyncopencomplete").getLink());
		assertTrue(MusicUtils.sService.duration() > 0);
	}

	@Test
	public void countsPlays() throws Exception {
		Song local = mSongs.get(1);
		MusicUtils.playAll(mActivity, mSongs, 1);
		// Playing raises the song's play count to 1 and records a last-play date.
		Host.idleUntil(() -> mTables.queryLocalSongByPath(local.getFilePath()).getPlayCount() == 1);
		assertTrue(mTables.queryLocalSongByPath(local.getFilePath()).getLastPlayDate() > 0);
		// The played song is added to the playlists with ids 300 and 200; the wait lasts until
		// both contain it.
		Host.idleUntil(() -> mTables.queryLocalSongsByPlayListId(300L).contains(local)
				&& mTables.queryLocalSongsByPlayListId(200L).contains(local));
		assertTrue(mTables.queryLocalSongsByPlayListId(200L).contains(local));
		assertTrue(mTables.queryLocalSongsByPlayListId(300L).contains(local));

		Catalog.route(StubServer.start());
		Song online = new Song("Yesterday", "The Beatles", "Help!", "http://music.tortanor.example/mp3/4.mp3");
		// The id is the key the statistics row is stored and queried under.
		online.setId(4);
		MusicUtils.playAll(mActivity, new Song[] { online }, 0);
		Host.idleUntil(() -> mTables.queryStatisticDataBySongId(4) != null);
		SongStatisticData data = mTables.queryStatisticDataBySongId(4);
		assertNotNull(data);
		assertEquals(online.getLink(), data.getLink());
		// The new row waits to be uploaded, and it keeps the song's stream link.
		assertTrue(data.isNeedUpload());
	}

	@Test
	public void playAllOfThePlayingQueueResumesIt() throws Exception {
		MusicUtils.playAll(mActivity, mSongs, 2);
		idle(0);
		MusicUtils.seek(3000);
		MusicUtils.pause();
		int opened = count("asyncopencomplete");
		// Calling playAll again with the same list and index resumes the paused song: the position
		// stays at 3000 and no new open broadcast is sent.
		MusicUtils.playAll(mActivity, mSongs, 2);
		idle(0);
		assertTrue(MusicUtils.isPlaying());
		assertEquals(3000, MusicUtils.sService.position());
		assertEquals(opened, count("asyncopencomplete"));
	}

	@Test
	public void aSeededQueuePlaysItsFirstSongOnPlay() throws Exception {
		MusicUtils.setSongList(mSongs);
		// setSongList makes the first song current without starting it.
		assertEquals(mSongs.get(0).getFilePath(), MusicUtils.getPlayingPath());
		assertFalse(MusicUtils.isPlaying());
		MusicUtils.pauseOrResume();
		idle(0);
		assertPlaying(mSongs.get(0));
	}

	@Test
	public void aSongThatCannotOpenIsReported() throws Exception {
		Song missing = new Song("Gone", "Band", "Album");
		// The file is never created, so opening it fails.
		missing.setFilePath(new File(tmp.getRoot(), "gone.mp3").getPath());
		MusicUtils.playAll(mActivity, new Song[] { missing, mSongs.get(0) }, 0);
		idle(0);
		assertFalse(MusicUtils.isPlaying());
		// The failure is broadcast with the song, and playback stays stopped rather than moving on
		// by itself.
		assertEquals(missing.getFilePath(), last("asyncopenfailed").getFilePath());
		// next moves past the failed song to the second queue entry, which opens and plays.
		MusicUtils.next();
		idle(0);
		assertPlaying(mSongs.get(0));
	}
}
