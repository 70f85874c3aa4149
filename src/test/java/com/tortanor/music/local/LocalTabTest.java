/*
 * Drives the Local tab inside HomeActivity under Robolectric, using the shadow that gives group
 * children their parent. Tests insert library songs with files in external storage's Music folder,
 * start home through Host, open rows of the tab's list and act as a user would. Their actions are
 * taps, long-press menus, options items sent to the tab group, and back keys. Results are read
 * from list rows, toasts, start records, MusicUtils' playback state and TableManager. Background
 * work is awaited with Host.idleUntil, and account tests route to servers started in process.
 */
package com.tortanor.music.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.ArtistActivity;
import com.tortanor.music.activities.ArtistSongsActivity;
import com.tortanor.music.activities.CustomListSongsActivity;
import com.tortanor.music.activities.DownloadsActivity;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.LocalActivity;
import com.tortanor.music.activities.LocalPlayListActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.SongsActivity;
import com.tortanor.music.adapters.PlaylistAdapter;
import com.tortanor.music.adapters.SongAdapter;
import com.tortanor.music.core.BaseActivityGroup;
import com.tortanor.music.core.LengthwaysGroup;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.host.ShadowLocalActivityManager;
import com.tortanor.music.mobosquare.activities.SwitchAccountActivity;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.PlayMode;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.scanner.ID3v2_3Parser;
import com.tortanor.music.view.TortanorDialog;
import com.tortanor.stub.AccountServer;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.PlaylistBackupServer;
import com.tortanor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class LocalTabTest {
	private Application app;
	/**
	 * The Music folder under external storage, where song() writes its files.
	 */
	private File music;

	@BeforeClass
	public static void server() {
		// Routes the catalog's network calls to a server started once for the whole class.
		Catalog.route(StubServer.start());
	}

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		// Before each test, MediaPlayer durations come from file sizes, external storage is
		// mounted, and the Music folder exists for song().
		Host.mediaInfo();
		Host.mountStorage();
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
	}

	/** A library song; its file holds ten seconds of sound unless it is gone. */
	private Song song(String title, String artist, boolean gone) throws Exception {
		// A gone song keeps a path that has no file. At Host's 16 bytes per millisecond, the
		// 160000 bytes give 10000 ms.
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
		// The Local tab is the group under id "local" in home's manager, and its own manager keys
		// each screen by class name. If cls was never started there, the cast returns null.
		ActivityGroup group = (ActivityGroup) home.getLocalActivityManager().getActivity("local");
		return cls.cast(group.getLocalActivityManager().getActivity(cls.getName()));
	}

	/** Taps row pos of the Local tab's list (0 is the shuffle header) and returns the screen it opens. */
	private static <T extends Activity> T open(HomeActivity home, int pos, Class<T> cls) throws Exception {
		tap((ListView) screen(home, LocalActivity.class).findViewById(R.id.mlistview), pos);
		T screen = screen(home, cls);
		// Waits until the screen has no loading bar or the bar is not VISIBLE, so rows from
		// background loads are present.
		Host.idleUntil(() -> screen.findViewById(R.id.loading_bar) == null || screen.findViewById(R.id.loading_bar).getVisibility() != View.VISIBLE);
		return screen;
	}

	private static void tap(ListView list, int pos) {
		// Builds a new row view for pos and clicks it with the adapter's id, which is what the
		// item click listener receives; the row is not attached to the list.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	private static List<String> rows(ListView list, int text) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Reads the row itself if it is a TextView, otherwise its child with id text; callers
			// that pass 0 rely on every row being a TextView.
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(text))).getText().toString());
		}
		return rows;
	}

	/** The class of the last activity started, draining the record. */
	private String started() {
		String last = null;
		// Pops every recorded start, so a later call sees only newer starts. An intent without a
		// component reports its action, and null means nothing was started.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			last = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
		}
		return last;
	}

	/** A long press on row pos of list: the screen's context menu listener answers it. */
	private static Dialog longPress(ListView list, int pos) {
		// The list is laid out at 480 by 1600 so that its children exist.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// pos becomes a child index by subtracting the first visible position, and the screen's
		// listener answers the menu request with a dialog.
		list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition()));
		return ShadowDialog.getLatestDialog();
	}

	private List<String> texts(int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			// Resolves string resources to their texts in this application's locale.
			texts.add(app.getString(id));
		}
		return texts;
	}

	/** The items of a menu dialog. */
	private static List<String> items(Dialog menu) {
		return rows((ListView) menu.findViewById(R.id.list_main), 0);
	}

	/** Picks item pos of a menu dialog and returns the dialog that shows next. */
	private static Dialog pick(Dialog menu, int pos) {
		tap((ListView) menu.findViewById(R.id.list_main), pos);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void songsPlayTheTappedSongPauseThePlayingOneAndSearchAGoneOne() throws Exception {
		// With an empty library, the songs screen shows its result view instead of the list.
		HomeActivity home = Host.startHome();
		SongsActivity songs = open(home, 1, SongsActivity.class);
		assertEquals(View.VISIBLE, songs.findViewById(R.id.result).getVisibility());
		// Back through the tab group returns to the Local list, so the songs screen loads again on
		// the next open.
		tab(home).onKeyDown(KeyEvent.KEYCODE_BACK, BACK);

		Song alpha = song("Alpha", "Ann", false);
		song("Beta", "Bob", true);
		songs = open(home, 1, SongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.song_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("Alpha", "Beta"), rows(list, R.id.song_title));
		// Drains earlier starts so the check that follows sees only the player's start.
		started();
		tap(list, 0);
		Host.idleUntil(MusicUtils::isPlaying);
		assertEquals(alpha.getFilePath(), MusicUtils.getPlayingPath());
		assertEquals(MediaPlaybackActivity.class.getName(), started());
		// A second tap on the playing song must pause it.
		tap(list, 0);
		assertFalse(MusicUtils.isPlaying());
		songs.findViewById(R.id.play_mode_btn).performClick();
		Host.idleUntil(MusicUtils::isPlaying);
		assertEquals(MediaPlaybackActivity.class.getName(), started());

		// Tapping the song that has no file offers a search. Its left button switches to the
		// online tab and passes the title as the keyword.
		tap(list, 1);
		Dialog search = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.notice), ((TextView) search.findViewById(R.id.text_title)).getText().toString());
		search.findViewById(R.id.button_left).performClick();
		assertEquals(HomeActivity.INDEX_ONLINE_TAB, home.getCurrentTabIndex());
		ActivityGroup online = (ActivityGroup) home.getLocalActivityManager().getActivity("online");
		assertEquals("Beta", online.getLocalActivityManager().getActivity(OnlineSongsActivity.class.getName()).getIntent()
				.getStringExtra("com.tortanor.extra.keyword"));
	}

	@Test
	public void songMenuEditsTagsAddsToAListPreviewsAndDeletes() throws Exception {
		Song alpha = song("Alpha", "Ann", false);
		Song gone = song("Gone", "Gil", true);
		// A gone song with an http link gets a menu of preview and download, and its preview plays
		// the link.
		gone.setLink("http://music.tortanor.example/mp3/4.mp3");
		TableManager.getInstance().updateSong(gone);
		HomeActivity home = Host.startHome();
		SongsActivity songs = open(home, 1, SongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.song_list);
		Dialog menu = longPress(list, 0);
		assertEquals(texts(R.string.preview, R.string.set_as, R.string.edit_tags, R.string.add_to, R.string.delete), items(menu));

		// Item 2 edits the tags. An emptied album is saved as Unknown Album, both in the database
		// and in the file's ID3v2.3 tag.
		Dialog edit = pick(menu, 2);
		((TextView) edit.findViewById(R.id.title)).setText("Alpha Two");
		((TextView) edit.findViewById(R.id.artist)).setText("Anna");
		((TextView) edit.findViewById(R.id.album)).setText("");
		edit.findViewById(R.id.button_left).performClick();
		assertEquals(app.getString(R.string.edit_tags_success), ShadowToast.getTextOfLatestToast());
		Song edited = TableManager.getInstance().queryLocalSongByPath(alpha.getFilePath());
		assertEquals(Arrays.asList("Alpha Two", "Anna", "Unknown Album"), Arrays.asList(edited.getTitle(), edited.getArtist(), edited.getAlbum()));
		ID3v2_3Parser tag = new ID3v2_3Parser();
		assertTrue(tag.read(new File(alpha.getFilePath())));
		assertEquals(Arrays.asList("Alpha Two", "Anna", "Unknown Album"), Arrays.asList(tag.getTitle(), tag.getArtist(), tag.getAlbum()));
		assertEquals("Alpha Two", rows(list, R.id.song_title).get(0));

		// Item 3 lists the user's lists; the only one is the favorites list, id 100.
		Dialog lists = pick(longPress(list, 0), 3);
		assertEquals(Arrays.asList("My favorites list"), items(lists));
		pick(lists, 0);
		assertEquals("Added to \"My favorites list\".", ShadowToast.getTextOfLatestToast());
		assertEquals("Alpha Two", TableManager.getInstance().queryLocalSongsByPlayListId(100).get(0).getTitle());

		// Set as looks the file up in this provider. Alpha.mp3 is the only audio file under
		// external storage, so its _id is 1 and the ringtone uri ends in /1.
		Host.mediaStore();
		Dialog kinds = pick(longPress(list, 0), 1);
		assertEquals(texts(R.string.ringtone, R.string.notification, R.string.alarm), items(kinds));
		pick(kinds, 0);
		assertEquals("Set as Ringtone.", ShadowToast.getTextOfLatestToast());
		assertEquals(MediaStore.Audio.Media.getContentUriForPath(alpha.getFilePath()) + "/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

		started();
		// Item 0 previews: the file plays and the player opens.
		pick(longPress(list, 0), 0);
		Host.idleUntil(MusicUtils::isPlaying);
		assertEquals(alpha.getFilePath(), MusicUtils.getPlayingPath());
		assertEquals(MediaPlaybackActivity.class.getName(), started());

		// Item 4 deletes the row, the database entry and the file.
		pick(longPress(list, 0), 4);
		assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Gone"), rows(list, R.id.song_title));
		assertEquals(null, TableManager.getInstance().queryLocalSongByPath(alpha.getFilePath()));
		assertFalse(new File(alpha.getFilePath()).exists());

		// With Alpha gone, row 0 is the song without a file.
		menu = longPress(list, 0);
		assertEquals(texts(R.string.preview, R.string.download), items(menu));
		pick(menu, 0);
		// The wait also checks that the playing path is the link and not a file path.
		Host.idleUntil(() -> MusicUtils.isPlaying() && gone.getLink().equals(MusicUtils.getPlayingPath()));
		assertEquals(gone.getLink(), MusicUtils.getPlayingPath());
		assertEquals(MediaPlaybackActivity.class.getName(), started());
	}

	/** The Local tab's group, which hands menu items and keys to its current screen. */
	private static Activity tab(HomeActivity home) {
		return home.getLocalActivityManager().getActivity("local");
	}

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	private static PlayList custom(String title) {
		// Stores the id returned by the insert on the list, so callers can link songs to it.
		PlayList list = new PlayList();
		list.setTitle(title);
		list.setType("Custom");
		list.setCategory(PlayListCategory.User);
		list.setId(TableManager.getInstance().insertPlaylist(list));
		return list;
	}

	private static List<String> titles(long playlist) {
		// Titles in the order that TableManager returns the list's songs.
		List<String> titles = new ArrayList<String>();
		for (Song song : TableManager.getInstance().queryLocalSongsByPlayListId(playlist)) {
			titles.add(song.getTitle());
		}
		return titles;
	}

	private static EditText field(ViewGroup group) {
		// Depth-first search for the first EditText; returns null when there is none.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			EditText found = child instanceof EditText ? (EditText) child : child instanceof ViewGroup ? field((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Names a new list in the menu's dialog and confirms. */
	private static void newList(Activity tab, String name) {
		// Options item 1 opens the new-list dialog; the name goes into the first EditText under
		// layout_body, and the right button confirms.
		tab.onOptionsItemSelected(new RoboMenuItem(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		field((ViewGroup) dialog.findViewById(R.id.layout_body)).setText(name);
		dialog.findViewById(R.id.button_right).performClick();
	}

	/** Chooses backup (0) or restore (1) in the Sync songs dialog of the menu. */
	private static void sync(Activity tab, int choice) {
		// Options item 3 opens the sync dialog; the choice is tapped in its list and the left
		// button runs it.
		tab.onOptionsItemSelected(new RoboMenuItem(3));
		Dialog dialog = ShadowDialog.getLatestDialog();
		tap((ListView) dialog.findViewById(R.id.list_main), choice);
		dialog.findViewById(R.id.button_left).performClick();
	}

	/** The account and backup servers, reached over Wi-Fi. */
	private static AccountServer accounts() {
		AccountServer accounts = new AccountServer();
		// Both servers share one account store, so the backup server knows whoever the account
		// server knows; a connected Wi-Fi network is then reported.
		StubServer.start().route(AccountServer.HOST, accounts).route(PlaylistBackupServer.ROUTE, new PlaylistBackupServer(accounts));
		Host.wifi();
		return accounts;
	}

	private static void signIn(AccountServer accounts) throws Exception {
		// Adds the account on the server, signs in through the credential manager and waits until
		// it reports success.
		accounts.add("me@mail.example", "secret1", "Me");
		TaplerCredentialManager.getInstance().signIn("me@mail.example", "secret1");
		Host.idleUntil(() -> TaplerCredentialManager.getInstance().isSigninSuccess());
	}

	private static void toast(String text) throws Exception {
		// Waits up to ten seconds for a toast with exactly this text; the assertion names the text
		// if it never shows.
		Host.idleUntil(() -> ShadowToast.showedToast(text));
		assertTrue(text, ShadowToast.showedToast(text));
	}

	/**
	 * Deletes Three through its menu, then checks edit mode's select-all toggle, adding to and
	 * deleting a selection, a rescan through the menu, and making a list.
	 */
	@Test
	public void editModeSelectsAllOrNoneDeletesAndAddsAndTheMenuScansAndMakesLists() throws Exception {
		for (String title : new String[] { "One", "Two", "Three" }) {
			song(title, "Ann", false);
		}
		PlayList road = custom("Road");
		HomeActivity home = Host.startHome();
		SongsActivity songs = open(home, 1, SongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.song_list);
		// Three is found by its title because the screen decides the row order; item 4 deletes it
		// together with its file.
		pick(longPress(list, rows(list, R.id.song_title).indexOf("Three")), 4);
		Button edit = (Button) songs.findViewById(R.id.edit);
		Button all = (Button) songs.findViewById(R.id.selected_all);
		edit.performClick();
		assertEquals(app.getString(R.string.done), edit.getText().toString());
		assertEquals(View.VISIBLE, songs.findViewById(R.id.edit_layout).getVisibility());
		RoboMenu menu = new RoboMenu();
		tab(home).onPrepareOptionsMenu(menu);
		// In edit mode, the menu that the tab prepares has the scan item, id 0, disabled.
		assertFalse(menu.findItem(0).isEnabled());
		all.performClick();
		assertEquals(Arrays.asList(true, true), checks(list));
		all.performClick();
		assertEquals(Arrays.asList(false, false), checks(list));

		tap(list, rows(list, R.id.song_title).indexOf("One"));
		songs.findViewById(R.id.list_add_to).performClick();
		// In the add-to dialog, row 1 is Road, after the favorites list.
		pick(ShadowDialog.getLatestDialog(), 1);
		toast("add to Road success");
		assertEquals(Arrays.asList("One"), titles(road.getId()));
		all.performClick();
		// Delete empties the adapter at once, but the database rows go in the background, hence
		// the wait.
		songs.findViewById(R.id.delete_selected).performClick();
		assertEquals(0, list.getAdapter().getCount());
		Host.idleUntil(() -> !TableManager.getInstance().hasLocalSongs());
		assertFalse(TableManager.getInstance().hasLocalSongs());

		edit.performClick();
		assertEquals(View.GONE, songs.findViewById(R.id.edit_layout).getVisibility());
		Host.mediaStore();
		// Options item 0 rescans through the MediaStore provider; Three's file is gone, so only
		// One and Two come back.
		tab(home).onOptionsItemSelected(new RoboMenuItem(0));
		Host.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("One", "Two"), sorted(rows(list, R.id.song_title)));

		newList(tab(home), "Gym");
		assertEquals("List \"Gym\" created.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The delete's background work is held until a second selection has been made. The delete must
	 * still act on the selection taken when it was pressed.
	 */
	@Test
	public void aSecondSelectionWhileTheDeleteRunsKeepsItsSongs() throws Exception {
		Song one = song("One", "Ann", false);
		Song two = song("Two", "Ann", false);
		HomeActivity home = Host.startHome();
		SongsActivity songs = open(home, 1, SongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.song_list);
		songs.findViewById(R.id.edit).performClick();
		// The background delete runs only after the user has picked a second selection.
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work lands in held until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tap(list, rows(list, R.id.song_title).indexOf("One"));
		songs.findViewById(R.id.delete_selected).performClick();
		// One left the list as soon as delete was pressed, so row 0 is now Two.
		tap(list, 0);
		songs.findViewById(R.id.list_add_to).performClick();
		// Running the held work must delete One, while Two, picked second, stays.
		held.forEach(Runnable::run);
		assertEquals(null, TableManager.getInstance().queryLocalSongByPath(one.getFilePath()));
		assertNotNull(TableManager.getInstance().queryLocalSongByPath(two.getFilePath()));
	}

	private static List<Boolean> checks(ListView list) {
		// Every row's checkbox must be visible, as in edit mode; returns the checked states in row
		// order.
		List<Boolean> checks = new ArrayList<Boolean>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CheckBox box = (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.chk_selected);
			assertEquals(View.VISIBLE, box.getVisibility());
			checks.add(box.isChecked());
		}
		return checks;
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list.
		Collections.sort(list);
		return list;
	}

	@Test
	public void artistsShowTheirSongCountsOpenPlayAllAndPlayARandomOne() throws Exception {
		song("One", "Ann", false);
		song("Two", "Ann", false);
		song("Three", "Bob", false);
		HomeActivity home = Host.startHome();
		ArtistActivity artists = open(home, 2, ArtistActivity.class);
		ListView list = (ListView) artists.findViewById(R.id.artist_list);
		assertEquals(Arrays.asList("Bob", "Ann"), rows(list, R.id.name));
		// Bob comes first, and each row's count is read from its songs_count view.
		assertEquals(Arrays.asList("1 songs", "2 songs"), rows(list, R.id.songs_count));

		tap(list, 1);
		ArtistSongsActivity ann = screen(home, ArtistSongsActivity.class);
		Host.idleUntil(() -> ann.findViewById(R.id.song_list).getVisibility() == View.VISIBLE);
		assertEquals("Ann", ((TextView) ann.findViewById(R.id.title)).getText().toString());
		List<String> annSongs = rows((ListView) ann.findViewById(R.id.song_list), R.id.song_title);
		assertEquals(Arrays.asList("One", "Two"), sorted(new ArrayList<String>(annSongs)));
		// Back returns from Ann's songs to the artist list.
		tab(home).onKeyDown(KeyEvent.KEYCODE_BACK, BACK);

		Dialog menu = longPress(list, 1);
		assertEquals(texts(R.string.open, R.string.play_all), items(menu));
		started();
		// Play all, item 1, must start with the first song that Ann's screen listed.
		pick(menu, 1);
		Host.idleUntil(MusicUtils::isPlaying);
		assertEquals(annSongs.get(0), MusicUtils.getCurrentMusic().getTitle());
		assertEquals(MediaPlaybackActivity.class.getName(), started());

		// The play mode button switches to shuffle, opens the player and keeps playing.
		artists.findViewById(R.id.play_mode_btn).performClick();
		assertEquals(PlayMode.mShuffleMode, MusicUtils.getCurrentPlayMode());
		assertEquals(MediaPlaybackActivity.class.getName(), started());
		Host.idleUntil(MusicUtils::isPlaying);
		assertTrue(MusicUtils.isPlaying());
	}

	@Test
	public void playlistTabsDeleteFromTheListOnlyAndSyncAsTheSignedInUser() throws Exception {
		AccountServer accounts = accounts();
		Song one = song("One", "Ann", false);
		Song two = song("Two", "Bob", false);
		TableManager tables = TableManager.getInstance();
		// The favorites list (100) gets One and Two, and the recent-play list (200) gets only Two.
		tables.addSongToPlaylist(one.getId(), 100);
		tables.addSongToPlaylist(two.getId(), 100);
		tables.addSongToPlaylist(two.getId(), 200);
		HomeActivity home = Host.startHome();
		LocalPlayListActivity lists = open(home, 3, LocalPlayListActivity.class);
		ListView list = (ListView) lists.findViewById(R.id.song_list);
		assertEquals(View.VISIBLE, lists.findViewById(R.id.tab_controller).getVisibility());
		assertEquals(Arrays.asList("One", "Two"), rows(list, R.id.song_title));
		lists.findViewById(R.id.tab_recent_play).performClick();
		Host.idleUntil(() -> rows(list, R.id.song_title).size() == 1);
		assertEquals(Arrays.asList("Two"), rows(list, R.id.song_title));
		lists.findViewById(R.id.tab_my_favorites).performClick();
		Host.idleUntil(() -> rows(list, R.id.song_title).size() == 2);

		// Deleting from a list screen removes only the link: Two stays in the library under its
		// title.
		pick(longPress(list, 1), 4);
		assertEquals(Arrays.asList("One"), rows(list, R.id.song_title));
		assertEquals(Arrays.asList("One"), titles(100));
		assertEquals("Two", tables.queryLocalSongByPath(two.getFilePath()).getTitle());

		started();
		// Without a sign-in, sync opens the account screen, and a toast asks the user to sign in.
		sync(tab(home), 0);
		assertEquals(SwitchAccountActivity.class.getName(), started());
		assertEquals(app.getString(R.string.signin_to_backup), ShadowToast.getTextOfLatestToast());

		signIn(accounts);
		sync(tab(home), 0);
		toast(app.getString(R.string.backup_success));
		// After the backup, One is removed locally, and the restore then brings it back from the
		// server.
		pick(longPress(list, 0), 4);
		assertEquals(Arrays.asList(), titles(100));
		sync(tab(home), 1);
		Host.idleUntil(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("One"), rows(list, R.id.song_title));
		assertEquals(Arrays.asList("One"), titles(100));

		// A new backup server with an empty account store no longer knows the signed-in user, so
		// the backup ends with no_such_user.
		StubServer.start().route(PlaylistBackupServer.ROUTE, new PlaylistBackupServer(new AccountServer()));
		sync(tab(home), 0);
		toast(app.getString(R.string.no_such_user));
	}

	@Test
	public void customListIsMadeOpenedEmptiedBackedUpAndDeleted() throws Exception {
		AccountServer accounts = accounts();
		Song one = song("One", "Ann", false);
		HomeActivity home = Host.startHome();
		ListView local = (ListView) screen(home, LocalActivity.class).findViewById(R.id.mlistview);
		// An empty name is refused, a new name is created as row 5 after the header and four fixed
		// rows, and a repeated name is refused.
		newList(tab(home), "");
		assertEquals(app.getString(R.string.empty_list_name), ShadowToast.getTextOfLatestToast());
		newList(tab(home), "Road");
		assertEquals("List \"Road\" created.", ShadowToast.getTextOfLatestToast());
		assertEquals("Road", rows(local, 0).get(5));
		newList(tab(home), "Road");
		assertEquals(app.getString(R.string.playlist_exist), ShadowToast.getTextOfLatestToast());
		long road = TableManager.getInstance().queryPlaylistByTitle("Road").getId();
		TableManager.getInstance().addSongToPlaylist(one.getId(), road);

		CustomListSongsActivity custom = open(home, 5, CustomListSongsActivity.class);
		ListView list = (ListView) custom.findViewById(R.id.song_list);
		assertEquals("Road", ((TextView) custom.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("One"), rows(list, R.id.song_title));
		signIn(accounts);
		sync(tab(home), 0);
		toast(app.getString(R.string.backup_success));
		// Removing One from Road keeps the song in the library.
		pick(longPress(list, 0), 4);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(Arrays.asList(), titles(road));
		assertEquals("One", TableManager.getInstance().queryLocalSongByPath(one.getFilePath()).getTitle());

		tab(home).onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Reopening Road shows the empty result view, and the restore then refills it from the
		// backup.
		CustomListSongsActivity empty = open(home, 5, CustomListSongsActivity.class);
		ListView none = (ListView) empty.findViewById(R.id.song_list);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.result).getVisibility());
		sync(tab(home), 1);
		Host.idleUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("One"), rows(none, R.id.song_title));
		assertEquals(Arrays.asList("One"), titles(road));

		tab(home).onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Item 0 of the list's long-press menu deletes Road, which brings the Local list back to
		// five rows.
		pick(longPress(local, 5), 0);
		assertEquals(5, rows(local, 0).size());
		assertEquals(null, TableManager.getInstance().queryPlaylistByTitle("Road"));
	}

	@Test
	public void downloadsListThePlaylistAndDeleteRemovesThemFromIt() throws Exception {
		Song one = song("One", "Ann", false);
		Song two = song("Two", "Bob", false);
		// Only One and Two are in the downloads list (400). Three is in the library only, so it
		// must not show, and deleting One removes just its link.
		TableManager.getInstance().addSongToPlaylist(one.getId(), 400);
		TableManager.getInstance().addSongToPlaylist(two.getId(), 400);
		song("Three", "Cy", false);
		HomeActivity home = Host.startHome();
		DownloadsActivity downloads = open(home, 4, DownloadsActivity.class);
		ListView list = (ListView) downloads.findViewById(R.id.song_list);
		assertEquals(app.getString(R.string.downloads), ((TextView) downloads.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("One", "Two"), rows(list, R.id.song_title));
		pick(longPress(list, 0), 4);
		assertEquals(Arrays.asList("Two"), rows(list, R.id.song_title));
		assertEquals(Arrays.asList("Two"), titles(400));
		assertEquals(3, TableManager.getInstance().queryLocalAllSongs().size());
	}

	@Test
	public void shuffleHeaderPlaysTheLibraryAtRandomAndTheButtonsOpenPlayerAndAccount() throws Exception {
		HomeActivity home = Host.startHome();
		LocalActivity local = screen(home, LocalActivity.class);
		ListView list = (ListView) local.findViewById(R.id.mlistview);
		// The header row is clicked through its own click handler, not as a list item click.
		View shuffle = list.getAdapter().getView(0, null, list);
		shuffle.performClick();
		// With no songs, the shuffle header only shows a toast.
		assertEquals(app.getString(R.string.no_songs_for_picking), ShadowToast.getTextOfLatestToast());

		song("One", "Ann", false);
		song("Two", "Bob", false);
		started();
		shuffle.performClick();
		Host.idleUntil(MusicUtils::isPlaying);
		assertEquals(PlayMode.mShuffleMode, MusicUtils.getCurrentPlayMode());
		assertEquals(MediaPlaybackActivity.class.getName(), started());
		// btn_playback opens the player, and options item 2 opens the account screen.
		local.findViewById(R.id.btn_playback).performClick();
		assertEquals(MediaPlaybackActivity.class.getName(), started());
		tab(home).onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(SwitchAccountActivity.class.getName(), started());
	}

	@Test
	public void relaunchingAnEarlierScreenShowsItAndClearingEmptiesTheBackStack() throws Exception {
		song("One", "Ann", false);
		HomeActivity home = Host.startHome();
		ArtistActivity artists = open(home, 2, ArtistActivity.class);
		tap((ListView) artists.findViewById(R.id.artist_list), 0);
		// Starting ArtistActivity again from the artist songs screen must bring the earlier
		// artists screen's window back into the group.
		screen(home, ArtistSongsActivity.class).startActivityForParent(new Intent(app, ArtistActivity.class), false);
		assertNotNull(artists.getWindow().getDecorView().getParent());
		// clearActivitys is called by name through reflection and must leave the group's cache
		// empty.
		ReflectionHelpers.callInstanceMethod(tab(home), "clearActivitys");
		assertTrue(((LengthwaysGroup) tab(home)).isCacheEmpty());
		// Without an artist id the screen finishes.
		((LengthwaysGroup) tab(home)).launchNewActivity(new Intent(app, ArtistSongsActivity.class));
		assertTrue(screen(home, ArtistSongsActivity.class).isFinishing());
	}

	@Test
	public void listsAndDialogsShowTheItemsGivenAndStyleablesAreFound() throws Exception {
		HomeActivity home = Host.startHome();
		LocalActivity local = screen(home, LocalActivity.class);
		List<PlayList> pop = new ArrayList<PlayList>();
		for (String title : new String[] { "A", "B", "C" }) {
			pop.add(new PlayList());
			pop.get(pop.size() - 1).setTitle(title);
			pop.get(pop.size() - 1).setType("Pop");
		}
		PlaylistAdapter playlists = new PlaylistAdapter(local, pop, true);
		ListView view = new ListView(local);
		view.setAdapter(playlists);
		// With true as its third argument, the adapter is expected to show the type row, the three
		// titles and a show-more row.
		assertEquals(Arrays.asList("Pop", "A", "B", "C", app.getString(R.string.text_show_more)), rows(view, R.id.text_title));
		// findStyleableIdByName must return the generated R.styleable array, from the adapter and
		// from the tab group alike.
		int[] ads = R.styleable.com_telnotra_ads_view_AdsView;
		assertArrayEquals(ads, playlists.findStyleableIdByName("com_telnotra_ads_view_AdsView"));
		assertArrayEquals(ads, ((BaseActivityGroup) tab(home)).findStyleableIdByName("com_telnotra_ads_view_AdsView"));

		SongAdapter songs = new SongAdapter(local, new ArrayList<Song>());
		songs.setListSongs(Arrays.asList(new Song("One", "Ann", "Album")));
		view.setAdapter(songs);
		assertEquals(Arrays.asList("One"), rows(view, R.id.song_title));

		TortanorDialog.Builder builder = new TortanorDialog.Builder(local);
		// A builder reused after create must show only the newest items.
		builder.setListItems(new String[] { "a" }, null).create();
		assertEquals(Arrays.asList("b", "c"), items(builder.setListItems(new String[] { "b", "c" }, null).create()));
	}

	@Test
	public void backReturnsToThePreviousScreenOfTheTab() throws Exception {
		song("One", "Ann", false);
		HomeActivity home = Host.startHome();
		ArtistActivity artists = open(home, 2, ArtistActivity.class);
		tap((ListView) artists.findViewById(R.id.artist_list), 0);
		ArtistSongsActivity songs = screen(home, ArtistSongsActivity.class);
		// The first back key-down must be handled and detach the artist songs screen; the key-up
		// is then dispatched as well.
		assertTrue(tab(home).dispatchKeyEvent(BACK));
		tab(home).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(null, songs.getWindow().getDecorView().getParent());
		assertEquals(View.VISIBLE, artists.getWindow().getDecorView().getVisibility());
		// A second back returns to the Local list without finishing home.
		assertTrue(tab(home).dispatchKeyEvent(BACK));
		assertEquals(null, artists.getWindow().getDecorView().getParent());
		assertEquals(View.VISIBLE, screen(home, LocalActivity.class).getWindow().getDecorView().getVisibility());
		assertFalse(home.isFinishing());
	}
}
