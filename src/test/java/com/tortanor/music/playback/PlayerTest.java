/*
 * Drives the full-screen player of the music app against a library written to external storage and
 * a local catalog server. setUp wires the shared pieces in order: the server route, the media and
 * storage hosts, the playback service and the binding to it, the song table, and a receiver that
 * records favorite updates. Each test builds songs with library(), starts them with play(), and
 * then reads the screen back through text(), res(), favoriteButton() and lyric(). The main looper
 * only runs when idle() or Host.idleUntil drive it, so every step that posts work needs one of
 * them before its result is asserted.
 */
package com.tortanor.music.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.download.DownloadManager;
import com.tortanor.music.download.DownloadService;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.PlayMode;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.lyric.LyricPanel;
import com.tortanor.music.util.FileUtils;
import com.tortanor.music.view.VolumeView;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TortanorApplication.class)
public class PlayerTest {
	/**
	 * Each favorite-update broadcast the app sends, in arrival order; tests read the last one.
	 */
	private final List<Intent> mFavorites = new ArrayList<Intent>();
	private Application mApp;
	private TableManager mTables;
	private MediaPlaybackActivity mPlayer;
	private ActivityController<MediaPlaybackActivity> mScreen;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// The catalog is routed to the freshly started server before any screen or service can ask
		// it for lyrics, covers or songs.
		Catalog.route(StubServer.start());
		Host.mediaInfo();
		Host.mountStorage();
		Host.registerPlaybackService();
		// Binding needs the playback service registered on the line above; the connection itself
		// only completes when the looper runs in idle(0) below.
		MusicUtils.bindToService(mApp);
		mTables = TableManager.init(mApp);
		// Kept for the whole test; the anonymous receiver appends every update intent to
		// mFavorites.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mFavorites.add(intent);
			}
		}, new IntentFilter("com.tortanor.Intent.Action.UpdateFavorites"));
		// Runs the posted service-connection and registration callbacks so that
		// MusicUtils.sService is usable before any test starts.
		idle(0);
	}

	/**
	 * Moves the main looper's clock forward by ms, running each task due in that window, then runs
	 * anything still pending; idle(0) only drains work due now.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Library songs of 10 s (Host.mediaInfo: 16 bytes a millisecond) under external storage; the
	 * library (TableManager) outlives a test.
	 */
	private List<Song> library(String... titleArtist) throws Exception {
		// Files go under external storage's Music folder, which Host.mountStorage in setUp makes
		// available.
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		List<Song> songs = new ArrayList<Song>();
		for (int i = 0; i < titleArtist.length; i += 2) {
			File file = new File(dir, titleArtist[i] + ".mp3");
			FileOutputStream out = new FileOutputStream(file);
			// 160000 bytes at 16 bytes a millisecond gives 10000 ms, which is the 0:10 total and
			// the 10001 ms waits the tests use.
			out.write(new byte[160000]);
			out.close();
			Song song = new Song(titleArtist[i], titleArtist[i + 1], "Album");
			song.setFilePath(file.getPath());
			mTables.insertLocalSong(song);
			// The song is read back by path so it carries the id the table assigned, which the
			// favorite checks need. The arguments must come in title and artist pairs; an odd
			// count ends in an index error.
			songs.add(mTables.queryLocalSongByPath(file.getPath()));
		}
		return songs;
	}

	/** Plays the songs from the first, then opens the player as the list screens do. */
	private MediaPlaybackActivity play(Song... songs) {
		// playAll is started from a throwaway activity, as a list screen would do it, before the
		// player screen exists.
		MusicUtils.playAll(Robolectric.buildActivity(Activity.class).setup().get(), songs, 0);
		idle(0);
		// mScreen is kept so a test can drive the player through pause, stop and destroy; play()
		// can be called again and then replaces both fields.
		mScreen = Robolectric.buildActivity(MediaPlaybackActivity.class).setup();
		mPlayer = mScreen.get();
		idle(0);
		return mPlayer;
	}

	private String text(int id) {
		return ((TextView) mPlayer.findViewById(id)).getText().toString();
	}

	/**
	 * The resource id that a drawable was inflated from, as Robolectric records it; this is how
	 * the tests tell icons apart.
	 */
	private static int res(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private int favoriteButton() {
		View button = mPlayer.findViewById(R.id.btn_favorite_or_downlaod);
		// Returns 0 while the button is hidden, for example during a download, so callers can wait
		// with favoriteButton() != 0.
		return button.getVisibility() == View.VISIBLE ? res(button.getBackground()) : 0;
	}

	/** The lyric lines that the panel draws, the current one in brackets. */
	private List<String> lyric() {
		LyricPanel panel = (LyricPanel) mPlayer.findViewById(R.id.lrcView);
		// A fresh canvas each call, so the text history holds only this one draw of the panel.
		Canvas canvas = new Canvas();
		panel.draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			ShadowLegacyCanvas.TextHistoryEvent event = shadow.getDrawnTextEvent(i);
			// Only the line painted in the highlight color gets brackets, which lets an assertion
			// show both the lines and the current one.
			lines.add(event.paint.getColor() == mApp.getColor(R.color.lrc_highlight) ? "[" + event.text + "]" : event.text);
		}
		return lines;
	}

	@Test
	public void showsTheSongAndItsTimeAndFollowsTheControls() throws Exception {
		List<Song> songs = library("Yesterday", "The Beatles", "Imagine", "John Lennon");
		play(songs.toArray(new Song[0]));
		assertEquals("Yesterday", text(R.id.tv_song_name));
		assertEquals("The Beatles", text(R.id.tv_artist));
		assertEquals("Yesterday", text(R.id.title));
		View cover = mPlayer.findViewById(R.id.img_cover);
		// The cover loads asynchronously, so the test waits until the default picture has been
		// replaced.
		Host.idleUntil(() -> res(((android.widget.ImageView) cover).getDrawable()) != R.drawable.default_pic_playback);
		assertNotEquals(R.drawable.default_pic_playback, res(((android.widget.ImageView) cover).getDrawable()));

		// Three seconds into the 10-second song.
		idle(3000);
		assertEquals("0:03", text(R.id.current_time));
		assertEquals("0:10", text(R.id.total_time));
		SeekBar bar = (SeekBar) mPlayer.findViewById(R.id.PlaybackProgressBar);
		// The bar reads 300 at 3000 ms, so one step is 10 ms; a delta of 1 allows for one step of
		// rounding.
		assertEquals(300, bar.getProgress(), 1);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Dragging to 700 between start and stop of tracking seeks on release to 700 × 10 = 7000
		// ms, checked on the service.
		drag.onProgressChanged(bar, 700, true);
		drag.onStopTrackingTouch(bar);
		idle(0);
		assertEquals(7000, MusicUtils.sService.position());

		View pause = mPlayer.findViewById(R.id.btn_play_pause);
		assertEquals(R.drawable.btn_pause_pressed_playback, res(pause.getBackground()));
		// Each click toggles the service's playing state and swaps the button between its pause
		// and play icons.
		pause.performClick();
		assertFalse(MusicUtils.isPlaying());
		assertEquals(R.drawable.btn_play_pressed, res(pause.getBackground()));
		pause.performClick();
		assertTrue(MusicUtils.isPlaying());

		View next = mPlayer.findViewById(R.id.btn_next);
		// Next is disabled at once and only re-enabled when the next song has loaded, which is
		// what the wait below watches for.
		next.performClick();
		assertFalse(next.isEnabled());
		// Host.idleUntil keeps running the looper until the condition holds.
		Host.idleUntil(() -> next.isEnabled());
		assertEquals("Imagine", text(R.id.tv_song_name));
		assertEquals("John Lennon", text(R.id.tv_artist));
		mPlayer.findViewById(R.id.btn_prev).performClick();
		Host.idleUntil(() -> next.isEnabled() && text(R.id.tv_song_name).equals("Yesterday"));
		assertEquals("Yesterday", text(R.id.tv_song_name));

		// Skipping from the service side shows that the screen follows track changes it did not
		// start itself.
		MusicUtils.next();
		idle(0);
		assertEquals("Imagine", text(R.id.tv_song_name));
	}

	@Test
	public void theModeButtonCyclesTheModesThatTheServicePlaysBy() throws Exception {
		List<Song> songs = library("One", "Band", "Two", "Band");
		play(songs.toArray(new Song[0]));
		View mode = mPlayer.findViewById(R.id.play_controlPanel);
		// The first click moves to repeat-one, the second to shuffle and the third to repeat-all,
		// as the icons show.
		mode.performClick();
		assertEquals(PlayMode.mRepeatOneMode, MusicUtils.getCurrentPlayMode());
		assertEquals(R.drawable.playmode_repeat_one, res(((android.widget.ImageView) mode).getDrawable()));
		// One ms past the 10-second song: under repeat-one the same song starts again.
		idle(10001);
		assertEquals("One", text(R.id.tv_song_name));
		mode.performClick();
		assertEquals(PlayMode.mShuffleMode, MusicUtils.getCurrentPlayMode());
		assertEquals(R.drawable.playmode_shuffle_all, res(((android.widget.ImageView) mode).getDrawable()));
		mode.performClick();
		assertEquals(R.drawable.playmode_repeat_all, res(((android.widget.ImageView) mode).getDrawable()));
		// Ten seconds after the first restart, repeat-all has moved on to the second song.
		idle(10001);
		assertEquals("Two", text(R.id.tv_song_name));
	}

	@Test
	public void theLyricDrawerFollowsTheTimeSeeksAndSearchesOnline() throws Exception {
		List<Song> songs = library("Own", "Band", "Yesterday", "The Beatles", "Unheard", "Nobody");
		File lrc = new File(FileUtils.getLrcSavePath(songs.get(0)));
		lrc.getParentFile().mkdirs();
		// A local lyric for the first song, with lines at 0, 2 and 4 seconds.
		Files.write(lrc.toPath(), "[00:00.00]one\n[00:02.00]two\n[00:04.00]three\n".getBytes(StandardCharsets.UTF_8));
		play(songs.toArray(new Song[0]));
		SlidingDrawer drawer = (SlidingDrawer) mPlayer.findViewById(R.id.lyrics_sliding_drawer);
		// Opening the lyric drawer hides the cover layout behind it, and closing it brings the
		// cover back.
		drawer.open();
		assertEquals(View.INVISIBLE, mPlayer.findViewById(R.id.coverLayout).getVisibility());
		// At 2500 ms the line from 2000 ms is current, which is why it is bracketed.
		idle(2500);
		assertEquals(List.of("one", "[two]", "three"), lyric());
		LyricPanel panel = (LyricPanel) mPlayer.findViewById(R.id.lrcView);
		// The move drags the panel up by 2100 px, past every line, and the release seeks to the
		// last line's time, 4000 ms.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -2000, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -2000, 0));
		idle(0);
		assertEquals(4000, MusicUtils.sService.position());
		drawer.close();
		assertEquals(View.VISIBLE, mPlayer.findViewById(R.id.coverLayout).getVisibility());

		// The second song has no local lyric, so the panel waits for one fetched from the server,
		// then marks its middle line at 4500 ms.
		MusicUtils.next();
		Host.idleUntil(() -> lyric().contains("The Beatles"));
		idle(4500);
		assertEquals(List.of("Yesterday", "[The Beatles]", "Help!"), lyric());
		// A fetched lyric is saved at the path FileUtils gives for the song.
		assertTrue(new File(FileUtils.getLrcSavePath(songs.get(1))).exists());

		MusicUtils.next();
		// When the server has no lyric either, the panel draws only the no-lyric message.
		Host.idleUntil(() -> lyric().equals(List.of(mApp.getString(R.string.no_lyric))));
		assertEquals(List.of(mApp.getString(R.string.no_lyric)), lyric());
	}

	@Test
	public void aTapOnTheCoverOrTheVolumeKeysShowTheVolume() throws Exception {
		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is set before the player opens, so both the seekbar's start value and the later
		// +1 step can be checked.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		play(library("One", "Band").toArray(new Song[0]));
		FrameLayout content = (FrameLayout) mPlayer.findViewById(android.R.id.content);
		// The volume view is added as the last child of the content frame and stays gone until it
		// is needed.
		View volume = content.getChildAt(content.getChildCount() - 1);
		assertTrue(volume instanceof VolumeView);
		assertEquals(View.GONE, volume.getVisibility());
		mPlayer.findViewById(R.id.coverLayout).performClick();
		assertEquals(View.VISIBLE, volume.getVisibility());
		assertEquals(5, ((SeekBar) volume.findViewById(R.id.volume_seekbar)).getProgress());
		// After 1600 ms without input the volume view has hidden itself again.
		idle(1600);
		assertEquals(View.GONE, volume.getVisibility());

		// The volume-up key is consumed by the player, raises the stream from 5 to 6 and shows the
		// view with the new value.
		assertTrue(mPlayer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, volume.getVisibility());
		assertEquals(6, ((SeekBar) volume.findViewById(R.id.volume_seekbar)).getProgress());
	}

	@Test
	public void theFavoriteButtonTogglesALibrarySong() throws Exception {
		Song song = library("One", "Band").get(0);
		play(song);
		// A local library song offers the favorite icon, not the download one.
		assertEquals(R.drawable.btn_add_favorites_playback, favoriteButton());
		mPlayer.findViewById(R.id.btn_favorite_or_downlaod).performClick();
		assertTrue(mTables.isInFavorite(song.getId()));
		assertEquals(R.drawable.btn_add_favorites_playback_selected, favoriteButton());
		// Delivers the favorite-update broadcast so the receiver from setUp can record it.
		idle(0);
		// The last broadcast carries the current song, already marked as a favorite.
		Song told = mFavorites.get(mFavorites.size() - 1).getParcelableExtra("currentMusic");
		assertTrue(told.isFavorites());
		mPlayer.findViewById(R.id.btn_favorite_or_downlaod).performClick();
		assertFalse(mTables.isInFavorite(song.getId()));
		assertEquals(R.drawable.btn_add_favorites_playback, favoriteButton());
	}

	@Test
	public void theDownloadButtonDownloadsAnOnlineSongThenFavoritesIt() throws Exception {
		String link = "http://music.tortanor.example/mp3/4.mp3";
		play(new Song("Yesterday", "The Beatles", "Help!", link));
		assertEquals(R.drawable.btn_download_playback, favoriteButton());
		// A click on an online song starts its download: the link is marked as loading and the
		// button is hidden while it runs.
		mPlayer.findViewById(R.id.btn_favorite_or_downlaod).performClick();
		assertEquals(DownloadManager.LINK_LOADING, DownloadManager.getDownloadStatusByLink(mApp.getContentResolver(), link));
		assertEquals(View.INVISIBLE, mPlayer.findViewById(R.id.btn_favorite_or_downlaod).getVisibility());
		// The download runs only once the test starts the service; when it ends the button
		// reappears as a favorite icon for the now-local song.
		Host.startServices(DownloadService.class);
		Host.idleUntil(() -> favoriteButton() != 0);
		assertEquals(R.drawable.btn_add_favorites_playback, favoriteButton());
		mPlayer.findViewById(R.id.btn_favorite_or_downlaod).performClick();
		assertTrue(mTables.isInFavorite(mTables.queryLocalSongByLink(link).getId()));
		assertEquals(R.drawable.btn_add_favorites_playback_selected, favoriteButton());
	}

	@Test
	public void theMenuSearchesTheLyricAndTheCoverAndAddsToLists() throws Exception {
		List<Song> songs = library("Yesterday", "The Beatles", "Unheard", "Nobody");
		play(songs.toArray(new Song[0]));
		Host.idleUntil(() -> lyric().contains("The Beatles"));
		// Menu item 0 searches the lyric online and item 1 the cover; each reports through a
		// toast, so the test waits for it.
		shadowOf(mPlayer).clickMenuItem(0);
		Host.idleUntil(() -> ShadowToast.showedToast(mApp.getString(R.string.search_lrc_success)));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.search_lrc_success)));
		shadowOf(mPlayer).clickMenuItem(1);
		Host.idleUntil(() -> ShadowToast.showedToast(mApp.getString(R.string.search_cover_success)));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.search_cover_success)));

		// Items 2 and 3 each open a dialog; the first is dismissed so that the second is the
		// latest one.
		shadowOf(mPlayer).clickMenuItem(2);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(mPlayer).clickMenuItem(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		MusicUtils.next();
		idle(0);
		// The next song has no lyric on the server, so the same search reports failure.
		shadowOf(mPlayer).clickMenuItem(0);
		Host.idleUntil(() -> ShadowToast.showedToast(mApp.getString(R.string.search_lrc_fail)));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.search_lrc_fail)));
		// For an online song that is not in the library, item 3 shows a tip toast instead of a
		// dialog.
		play(new Song("Yesterday", "The Beatles", "Help!", "http://music.tortanor.example/mp3/4.mp3"));
		shadowOf(mPlayer).clickMenuItem(3);
		assertEquals(mApp.getString(R.string.add_to_tips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingDuringTheMenuSearchesEndsThem() throws Exception {
		play(library("Yesterday", "The Beatles").toArray(new Song[0]));
		// Each search shows a dialog while it runs; both are captured before the screen goes away.
		shadowOf(mPlayer).clickMenuItem(0);
		Dialog lyric = ShadowDialog.getLatestDialog();
		shadowOf(mPlayer).clickMenuItem(1);
		Dialog cover = ShadowDialog.getLatestDialog();
		// Destroying the screen while both searches run must dismiss their dialogs.
		mScreen.pause().stop().destroy();
		assertFalse(lyric.isShowing());
		assertFalse(cover.isShowing());
		// The searches are let finish after the screen is gone, and their results are delivered,
		// so a late callback that fails shows up in this test.
		Host.awaitAsyncTasks();
		idle(0);
	}
}
