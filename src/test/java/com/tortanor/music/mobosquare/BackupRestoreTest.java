/*
 * Runs playlist backup and restore through UserServiceProvider under Robolectric, with StubServer
 * sending account requests to an AccountServer and playlist requests to a PlaylistBackupServer
 * built on the same AccountServer. setUp points both server properties at those routes and
 * initialises the table, credential and service managers before the provider is fetched. Helpers
 * build playlists in the local tables, sign a user in, and start asynchronous backup and restore
 * calls, then poll their listeners with Host.idleUntil until each reports. Each test compares the
 * playlist's stored song titles, or its stored backup id, with what the backup or restore should
 * leave.
 */
package com.tortanor.music.mobosquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.mobosquare.database.TaplerDataManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.managers.TaplerServiceManager;
import com.tortanor.music.model.BackupResult;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.service.manager.UserServiceManager;
import com.tortanor.music.service.manager.UserServiceProvider;
import com.tortanor.stub.AccountServer;
import com.tortanor.stub.PlaylistBackupServer;
import com.tortanor.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private TableManager mTables;
	private UserServiceProvider mProvider;
	/**
	 * Shared with the PlaylistBackupServer route, so an account added in signIn is the one the
	 * backup requests are checked against.
	 */
	private AccountServer mAccounts;

	/** Keeps the last completion of a task. */
	private static class Done<R> implements TaskListener<R> {
		/**
		 * Stays null until onTaskComplete runs, which is why it is a Boolean: callers poll for
		 * non-null, and a failed task ends the wait as well as a successful one. The R result is
		 * not kept.
		 */
		Boolean mResult;

		public void onTaskBegin() {
		}

		public void onTaskCancel() {
		}

		public void onTaskComplete(boolean result, R aResult) {
			mResult = result;
		}
	}

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		mAccounts = new AccountServer();
		StubServer.start().route(AccountServer.HOST, mAccounts).route(PlaylistBackupServer.ROUTE, new PlaylistBackupServer(mAccounts));
		// Points the sign-in and backup traffic at the AccountServer host registered on the line
		// above.
		System.setProperty("mobosquare.server", "http://" + AccountServer.HOST);
		System.setProperty("tortanor.server", "http://music.tortanor.example");
		mTables = TableManager.init(app);
		TaplerDataManager.init(app);
		TaplerServiceManager.init(app, "tortanor-app-key", "tortanor-app-secret");
		TaplerCredentialManager.init(app);
		UserServiceManager.init(app, "tortanor-music-key", "tortanor-music-secret");
		mProvider = UserServiceProvider.getInstance(app);
	}

	private PlayList playlist(String title, String... songs) {
		PlayList playList = new PlayList();
		playList.setTitle(title);
		playList.setType("Custom");
		playList.setCategory(PlayListCategory.User);
		// The id that insertPlaylist returns is stored on the object before any song is added,
		// because add links each song through playList.getId().
		playList.setId(mTables.insertPlaylist(playList));
		for (String song : songs) {
			add(playList, song);
		}
		return playList;
	}

	private void add(PlayList playList, String title) {
		Song song = new Song(title, "Artist", "Album");
		// The path is built from the title, so "One" becomes "/music/One.mp3".
		song.setFilePath("/music/" + title + ".mp3");
		mTables.insertLocalSongAndToPlaylist(song, playList.getId());
	}

	private List<String> titles(PlayList playList) {
		List<String> titles = new ArrayList<String>();
		// Titles keep the order the table query returns, and the assertions compare ordered lists.
		for (Song song : mTables.queryLocalSongsByPlayListId(playList.getId())) {
			titles.add(song.getTitle());
		}
		return titles;
	}

	/** Drops the playlist's songs and gives it one other. */
	private void changeLocally(PlayList playList) {
		mTables.deleteSongsBelongByPlaylistId(playList.getId());
		add(playList, "Other");
	}

	private String signIn() throws Exception {
		mAccounts.add("me@mail.example", "secret1", "Me");
		TaplerCredentialManager.getInstance().signIn("me@mail.example", "secret1");
		// Sign-in completes asynchronously, so this blocks until the credential manager reports
		// success.
		Host.idleUntil(() -> TaplerCredentialManager.getInstance().isSigninSuccess());
		// The restore calls take this user id rather than the email address.
		return TaplerCredentialManager.getInstance().getCurrentUser().getUserId();
	}

	/** Backs the playlist up as the signed-in user and returns the backup id written into it. */
	private long backup(PlayList playList) throws Exception {
		final Done<BackupResult> backup = new Done<BackupResult>();
		mProvider.setBackupPlaylistListener(backup);
		// The songs are read from the table at call time, so the backup holds whatever the
		// playlist contains right now.
		mProvider.backupPlayList(playList, mTables.queryLocalSongsByPlayListId(playList.getId()));
		Host.idleUntil(() -> backup.mResult != null);
		// The id is read back from the table rather than from the listener, so it shows what the
		// backup actually stored; it stays 0 when nothing was written.
		return mTables.queryPlaylistById(playList.getId()).getBackupId();
	}

	private void restoreById(String user, long backupId) throws Exception {
		final Done<List<Song>> byId = new Done<List<Song>>();
		mProvider.setRestoreSongsByIdListener(byId);
		mProvider.restoreSongsFromPlayListById(user, backupId);
		// Only completion is awaited; the success flag is not checked, so callers judge the
		// restore by the titles left in the table.
		Host.idleUntil(() -> byId.mResult != null);
	}

	@Test
	public void backedUpPlaylistIsRestoredByIdAndByTitle() throws Exception {
		String user = signIn();
		PlayList road = playlist("Road", "One", "Two");
		long backupId = backup(road);
		assertTrue(backupId > 0);

		// The local songs become just "Other", so a restore that works must replace it with the
		// backed-up "One" and "Two".
		changeLocally(road);
		assertEquals(Arrays.asList("Other"), titles(road));
		restoreById(user, backupId);
		assertEquals(Arrays.asList("One", "Two"), titles(road));

		changeLocally(road);
		final Done<List<Song>> byTitle = new Done<List<Song>>();
		mProvider.setRestoreSongByTitleListener(byTitle);
		// The title "Road" matches the playlist backed up above, so this restores the same two
		// songs without the backup id.
		mProvider.restoreSongsFromPlayListByTitle(user, "Road");
		Host.idleUntil(() -> byTitle.mResult != null);
		assertEquals(Arrays.asList("One", "Two"), titles(road));
	}

	@Test
	public void restoreAfterANewBackupBringsTheNewSongs() throws Exception {
		String user = signIn();
		PlayList road = playlist("Trip", "One", "Two");
		long backupId = backup(road);
		restoreById(user, backupId);

		changeLocally(road);
		// Backing up the same playlist again reuses its backup id while replacing the stored songs
		// with the single "Other".
		assertEquals(backupId, backup(road));
		add(road, "Extra");
		restoreById(user, backupId);
		// "Extra" was added after the second backup, and the restore replaces the local list with
		// that backup, so only "Other" remains.
		assertEquals(Arrays.asList("Other"), titles(road));
	}

	@Test
	public void aRestoreThatBringsNoSongsKeepsTheLocalOnes() throws Exception {
		String user = signIn();
		PlayList home = playlist("Home", "One");
		// The user "nobody" owns no backup, so the restore brings no songs and the local "One"
		// must survive.
		restoreById("nobody", backup(home));
		assertEquals(Arrays.asList("One"), titles(home));

		PlayList away = playlist("Away", "Two");
		final Done<List<Song>> byTitle = new Done<List<Song>>();
		mProvider.setRestoreSongByTitleListener(byTitle);
		// "Away" was never backed up, so a title restore finds nothing and the local "Two" stays.
		mProvider.restoreSongsFromPlayListByTitle(user, "Away");
		Host.idleUntil(() -> byTitle.mResult != null);
		assertEquals(Arrays.asList("Two"), titles(away));
	}

	@Test
	public void backupForAnUnknownUserFailsWith8010AndKeepsNoBackupId() {
		PlayList road = playlist("Lost", "One");
		// The synchronous call is made with no one signed in and an unknown user, so the server
		// refuses it with result code 8010 and the playlist keeps backup id 0.
		BackupResult result = mProvider.backupPlayListSync("nobody", road, mTables.queryLocalSongsByPlayListId(road.getId()));

		assertFalse(result.isSuccess());
		assertEquals(8010, result.getResultCode());
		assertEquals(0, mTables.queryPlaylistById(road.getId()).getBackupId());
	}
}
