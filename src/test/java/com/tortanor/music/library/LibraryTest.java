/*
 * Tests the local library layer directly. The media scanner walks temporary folders of mp3 files
 * whose ID3v2.3 or ID3v1 tags are built here byte by byte, and the results are read back through
 * TableManager. Before each test, TableManager is set up on the application that Robolectric
 * provides. scan hooks a listener into the scanner singleton and idles the main looper until
 * completion is reported. Further tests cover seeded and custom playlists, rewriting tags, a lyric
 * frame, a group's options-menu handling and statistics rows.
 */
package com.tortanor.music.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.core.LengthwaysGroup;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.Artists;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.scanner.ID3v2_3Parser;
import com.tortanor.music.scanner.MediaScanner;
import com.tortanor.music.scanner.USLTFrame;
import com.tortanor.music.util.Mp3TagEditor;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TableManager tm;

	/** The files reported while the last scan ran. */
	private final List<File> scanned = new ArrayList<File>();

	@Before
	public void setUp() {
		// init ties TableManager to the application that Robolectric creates for this test.
		tm = TableManager.init(RuntimeEnvironment.getApplication());
	}

	/** An mp3 file: the given tag bytes before (ID3v2) or after (ID3v1) some audio bytes. */
	private File mp3(File dir, String name, byte[] head, byte[] tail) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(head);
		// The audio part is four fixed bytes followed by 400 zero bytes, so the file length is
		// head + 404 + tail.
		out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64});
		out.write(new byte[400]);
		out.write(tail);
		out.close();
		return f;
	}

	/**
	 * Takes alternating frame ids and texts, so the argument count must be even. Each frame is a
	 * 4-byte id, then a 4-byte size whose last byte holds text length + 1, then two zero flag
	 * bytes and a zero ISO-8859-1 encoding byte before the text. For "Rain" the size byte is 5 and
	 * the frame is 15 bytes. A text may be at most 254 bytes.
	 */
	private static byte[] id3v23(String... idAndText) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < idAndText.length; i += 2) {
			byte[] text = idAndText[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			frames.write(idAndText[i].getBytes(StandardCharsets.ISO_8859_1));
			frames.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
			frames.write(text);
		}
		int size = frames.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// The tag size is stored syncsafe, 7 bits per byte, in the last two header bytes: 200
		// bytes of frames give 1 and 72. This holds only while the frames total under 16384 bytes.
		tag.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
		frames.writeTo(tag);
		return tag.toByteArray();
	}

	private static byte[] id3v1(String title, String artist, String album) {
		// A 128-byte ID3v1 block holds "TAG", then title, artist and album in 30-byte zero-padded
		// slots at offsets 3, 33 and 63. The texts are encoded in GBK, and each must fit in 30
		// bytes.
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
		String[] fields = {title, artist, album};
		for (int i = 0; i < 3; i++) {
			byte[] b = fields[i].getBytes(java.nio.charset.Charset.forName("GBK"));
			System.arraycopy(b, 0, tag, 3 + 30 * i, b.length);
		}
		return tag;
	}

	private List<Song> scan(File folder) throws Exception {
		// Clears scanned, records each file the scanner reports, and keeps the song list given on
		// completion. done.get(0) throws if no completion arrives within idleUntil's ten seconds.
		final List<List<Song>> done = new ArrayList<List<Song>>();
		scanned.clear();
		MediaScanner scanner = MediaScanner.getInstance(RuntimeEnvironment.getApplication());
		scanner.setMediaScanListener(new MediaScanner.MediaScanListener() {
			public void onScanning(File file, Song song) {
				scanned.add(file);
			}

			public void onScanBegin(List<File> folders) {
			}

			public void onScanComplete(List<Song> songs) {
				done.add(songs);
			}

			public void onScanCancel() {
			}
		});
		scanner.scanFoldersIntoPlaylist(Arrays.asList(folder), null);
		Host.idleUntil(() -> !done.isEmpty());
		return done.get(0);
	}

	private Song local(String path) {
		// Linear search of all library songs by exact file path; returns null when no song
		// matches.
		for (Song s : tm.queryLocalAllSongs()) {
			if (path.equals(s.getFilePath())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The folder holds an ID3v2 file, an ID3v1 file with an upper-case extension in a subfolder, a
	 * text file, and an mp3 inside a folder that holds .nomedia. Only the first two may be
	 * scanned.
	 */
	@Test
	public void scanPutsTaggedFilesIntoLibrary() throws Exception {
		File dir = tmp.newFolder("music");
		File v2 = mp3(dir, "a.mp3", id3v23("TIT2", "Rain", "TPE1", "Ann Lee", "TALB", "Clouds"), new byte[0]);
		File sub = new File(dir, "sub");
		sub.mkdir();
		File v1 = mp3(sub, "b.MP3", new byte[0], id3v1("Snow", "周杰", "Winter"));
		new FileOutputStream(new File(dir, "notes.txt")).close();
		File hidden = new File(dir, "hidden");
		hidden.mkdir();
		new FileOutputStream(new File(hidden, ".nomedia")).close();
		mp3(hidden, "h.mp3", new byte[0], new byte[0]);

		assertEquals(2, scan(dir).size());
		assertEquals(new HashSet<File>(Arrays.asList(v2, v1)), new HashSet<File>(scanned));

		Song a = local(v2.getPath());
		assertEquals(Arrays.asList("Rain", "Ann Lee", "Clouds"), Arrays.asList(a.getTitle(), a.getArtist(), a.getAlbum()));
		Song b = local(v1.getPath());
		assertEquals(Arrays.asList("Snow", "周杰", "Winter"), Arrays.asList(b.getTitle(), b.getArtist(), b.getAlbum()));
		List<String> artists = new ArrayList<String>();
		for (Artists artist : tm.queryLocalAllArtists()) {
			artists.add(artist.getName());
		}
		assertTrue(artists.containsAll(Arrays.asList("Ann Lee", "周杰")));
		assertEquals(1, tm.queryLocalSongsByArtistId(a.getArtistId()).size());

		// A rescan after deleting b.MP3 must drop its row from the library.
		v1.delete();
		scan(dir);
		assertNull(local(v1.getPath()));
	}

	/**
	 * A new database holds five lists with ids 100 to 500, and 500 is the recommendation list.
	 */
	@Test
	public void playlistsAreSeededAndCustomOnesKeepSongs() throws Exception {
		for (long id : new long[]{100, 200, 300, 400, 500}) {
			assertEquals(id, tm.queryPlaylistById(id).getId());
		}
		assertEquals(PlayListCategory.Recommendation, tm.queryPlaylistById(500).getCategory());

		File dir = tmp.newFolder("list");
		mp3(dir, "c.mp3", id3v23("TIT2", "Sun"), new byte[0]);
		Song song = scan(dir).get(0);

		PlayList custom = new PlayList();
		custom.setTitle("Road");
		custom.setType("Custom");
		custom.setCategory(PlayListCategory.User);
		// insertPlaylist returns the new list's id, which then links songs to it.
		int id = tm.insertPlaylist(custom);
		assertEquals("Custom", tm.queryPlaylistById(id).getType());

		assertTrue(tm.addSongToPlaylist(song.getId(), id));
		assertEquals("Sun", tm.queryLocalSongsByPlayListId(id).get(0).getTitle());
		assertTrue(tm.removeSongFromPlaylist(song.getId(), id));
		assertTrue(tm.queryLocalSongsByPlayListId(id).isEmpty());
		// After the removal, updateLocalSongAndToPlaylist must put the song back into the list.
		assertTrue(tm.updateLocalSongAndToPlaylist(song, id));
		assertTrue(new HashSet<Song>(tm.queryLocalSongsByPlayListId(id)).contains(song));

		// The list must be deletable while it still links a song, and afterwards no list is left
		// under that id.
		tm.addSongToPlaylist(song.getId(), id);
		assertTrue(tm.deletePlaylistById(id));
		assertNull(tm.queryPlaylistById(id));
	}

	@Test
	public void editedTagsAreReadByANewScan() throws Exception {
		File dir = tmp.newFolder("edit");
		File f = mp3(dir, "d.mp3", id3v23("TIT2", "Old", "TPE1", "Someone", "TYER", "1999"), new byte[0]);
		scan(dir);
		ID3v2_3Parser tag = new ID3v2_3Parser();
		tag.read(f);
		// The audio length is the file length minus the tag, so the rewrite must change only the
		// tag part.
		long audio = f.length() - tag.getTagLength();

		Mp3TagEditor editor = new Mp3TagEditor(f.getPath());
		editor.setTitle("Nouveau ciel");
		// Zoë and Ünter carry characters outside ASCII through the edit and the rescan.
		editor.setArtist("Zoë");
		editor.setAlbum("Ünter");
		editor.commitChange();
		scan(dir);

		Song s = local(f.getPath());
		assertEquals(Arrays.asList("Nouveau ciel", "Zoë", "Ünter"), Arrays.asList(s.getTitle(), s.getArtist(), s.getAlbum()));
		assertTrue(tag.read(f));
		// The year frame, which the editor does not touch, must survive the rewrite.
		assertEquals("1999", tag.getYear());
		assertEquals(audio, f.length() - tag.getTagLength());
	}

	@Test
	public void lyricFrameSkipsAWholeUtf16Descriptor() {
		byte[] body = {1, 'e', 'n', 'g', (byte) 0xff, (byte) 0xfe, 'A', 0, 0, 0, (byte) 0xff, (byte) 0xfe, 'l', 0, 'a', 0};
		assertEquals("la", new USLTFrame("USLT", body.length, new byte[2], body).getBodyString());
	}

	/**
	 * The smallest LengthwaysGroup: its base screen is Child, getEventHandleActivity returns null
	 * and tab changes are ignored.
	 */
	public static class Group extends LengthwaysGroup {
		protected LengthwaysChild getBaseActivity() {
			return new LengthwaysChild(new Intent(this, Child.class), this);
		}

		protected Activity getEventHandleActivity() {
			return null;
		}

		public void onSelectedTabIndexChanged(int newIndex, int oldIndex) {
		}
	}

	public static class Child extends LengthwaysChild {
	}

	@Test
	public void childMenuItemIsNotHandedBackToItsGroup() {
		ActivityInfo info = new ActivityInfo();
		info.name = Child.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Child must be known to the package manager before the group can start it as its base
		// screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		Group group = Robolectric.buildActivity(Group.class).setup().get();
		// An item id that no menu declares must still come back as handled, without the child
		// handing it back to its group.
		assertTrue(group.onOptionsItemSelected(new RoboMenuItem(99)));
	}

	@Test
	public void statisticRowsAreInsertedUpdatedAndFoundForUpload() {
		SongStatisticData data = new SongStatisticData();
		data.setSongId(77);
		data.setSongTitle("Wind");
		data.setLink("http://x/a.mp3");
		// A row stored with needUpload false must be absent from the upload query; after the
		// update sets it true and adds an expired link, the row must be found with both.
		data.setNeedUpload(false);
		assertTrue(tm.insertStatisticData(data));
		assertEquals("Wind", tm.queryStatisticDataBySongId(77).getSongTitle());
		for (SongStatisticData d : tm.queryNeedUploadStatisticData()) {
			assertFalse(d.getSongId() == 77);
		}

		data.setExpiredLink("http://x/a.mp3");
		data.setNeedUpload(true);
		assertTrue(tm.updateStatisticDataBySongId(data));
		SongStatisticData found = null;
		for (SongStatisticData d : tm.queryNeedUploadStatisticData()) {
			if (d.getSongId() == 77) {
				found = d;
			}
		}
		assertTrue(found.isNeedUpload());
		assertEquals("http://x/a.mp3", found.getExpiredLink());
	}
}
