/*
 * Runs SongManager searches across three site providers, plus LyricManager lookups and cover
 * loading, against sites that Catalog routes through StubServer. setUp mounts storage and
 * initialises TableManager and ImageManager before any manager is created. The Search recorder
 * keeps each provider's latest results, keyed by provider class, and a copy of the final merged
 * list. search() waits until all three providers have reported. Tests cover per-site parsing, a
 * newer keyword replacing a running search, empty matches, one failing site, the contents of the
 * saved lyric file and cover caching.
 */
package com.tortanor.music.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.SearchSource;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.lyric.LyricManager;
import com.tortanor.music.util.ImageManager;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;
import com.tortanor.stub.YoudaoSite;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web site jobs: song search, download links, lyrics and covers, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class WebProviderTest {

	/** Records what SongManager reports. */
	static class Search implements SongManager.SearchListener {
		/**
		 * Keyed by provider class, so a repeated update from the same site overwrites the earlier
		 * one, and the map's size counts the sites that have reported.
		 */
		final Map<Class<?>, List<Song>> updates = new HashMap<Class<?>, List<Song>>();
		List<Song> complete;

		@Override
		public void onSearchBegin() {
		}

		@Override
		public void onSearchUpdate(IMusicProvider provider, List<Song> results) {
			updates.put(provider.getClass(), results);
		}

		@Override
		public void onSearchComplete(List<Song> results) {
			complete = new ArrayList<Song>(results);
		}

		@Override
		public void onSearchCancel() {
		}
	}

	/**
	 * Kept so a test can reroute one host and then put the normal site back.
	 */
	private StubServer mStub;

	@Before
	public void setUp() {
		mStub = Catalog.route(StubServer.start());
		Host.mountStorage();
		TableManager.init(RuntimeEnvironment.getApplication());
		ImageManager.init(RuntimeEnvironment.getApplication());
	}

	private Search search(String keyword) throws InterruptedException {
		SongManager manager = new SongManager();
		Search search = new Search();
		manager.setSearchListener(search);
		manager.searchSongs(keyword);
		// Waits for one update from each of the three sites, then requires that onSearchComplete
		// has run by that point as well.
		Host.idleUntil(() -> search.updates.size() == 3);
		assertNotNull(search.complete);
		return search;
	}

	@Test
	public void searchFindsTheSongsOfEachSiteAndTheirLinks() throws Exception {
		Search search = search("邓丽君");
		// Six is two songs from each of the three sites.
		assertEquals(6, search.complete.size());
		for (Class<?> provider : new Class<?>[] { SogouMusicProvider.class, YouDaoMusicProvider.class, SosoMusiciProvider.class }) {
			List<Song> songs = search.updates.get(provider);
			assertEquals(2, songs.size());
			assertEquals("月亮代表我的心", songs.get(0).getTitle());
			assertEquals("邓丽君", songs.get(0).getArtist());
			assertEquals("淡淡幽情", songs.get(0).getAlbum());
			// retrieveLink resolves the second song's download link, which each site points at the
			// same /mp3/2.mp3.
			assertEquals("http://music.tortanor.example/mp3/2.mp3", songs.get(1).retrieveLink());
		}
		assertEquals(SearchSource.Sougo, search.updates.get(SogouMusicProvider.class).get(0).getSearchSource());
	}

	@Test
	public void aNewKeywordWhileASearchRunsGivesOnlyItsOwnSongs() throws Exception {
		SongManager manager = new SongManager();
		Search search = new Search();
		manager.setSearchListener(search);
		manager.searchSongs("邓丽君");
		manager.searchSongs("beatles");
		// Waits for completion rather than for three updates, since updates from the first keyword
		// could fill the map before the second search ends.
		Host.idleUntil(() -> search.complete != null);
		assertEquals(6, search.complete.size());
		for (Song song : search.complete) {
			// All six merged songs belong to the second keyword, so nothing from the first search
			// reaches the final list.
			assertEquals("The Beatles", song.getArtist());
		}
	}

	@Test
	public void aKeywordThatMatchesNothingGivesNoSongs() throws Exception {
		Search search = search("no such song");
		assertTrue(search.complete.isEmpty());
		assertTrue(search.updates.get(SogouMusicProvider.class).isEmpty());
	}

	@Test
	public void aSiteThatFailsLeavesTheOthersResults() throws Exception {
		// The site's host now answers every request with 503 and an empty body.
		mStub.route("mp3.youdao.com", exchange -> StubServer.send(exchange, 503, "text/plain", new byte[0]));
		try {
			Search search = search("beatles");
			assertNull(search.updates.get(YouDaoMusicProvider.class));
			// With that site silent, the merged list holds the other two sites' two songs each,
			// four in all.
			assertEquals(4, search.complete.size());
		} finally {
			// Restored in finally so the normal site is routed again even when an assertion fails.
			mStub.route("mp3.youdao.com", new YoudaoSite());
		}
	}

	@Test
	public void aLyricIsFoundThroughSogouAndSavedAsTheSongsLrcFile() throws Exception {
		LyricManager lyrics = new LyricManager();
		// A one-element array lets the anonymous listener hand back the path, and the poll below
		// waits until it is non-null.
		final String[] path = new String[1];
		lyrics.setSearchListener(new LyricManager.SearchOneLyricListener() {
			@Override
			public void onSearchBegin() {
			}

			@Override
			public void onSearchComplete(String filePath) {
				path[0] = filePath;
			}

			@Override
			public void onSearchCancel() {
			}
		});
		Song song = new Song("甜蜜蜜", "邓丽君", "");
		lyrics.getLyric(song);
		Host.idleUntil(() -> path[0] != null);
		// The saved file is read as UTF-8, and the assertion messages print its whole text if a
		// check fails.
		String lrc = new String(Files.readAllBytes(new File(path[0]).toPath()), "UTF-8");
		assertTrue(lrc, lrc.startsWith("[ti:甜蜜蜜]\n[ar:邓丽君]\n"));
		assertTrue(lrc, lrc.contains("[00:04.00]邓丽君\n"));

		// A song that no site knows gives null from the synchronous lookup.
		assertNull(lyrics.getNetLrcSync(new Song("Unknown", "Nobody", "")));
	}

	@Test
	public void aCoverIsFoundThroughDoubanAndCached() throws Exception {
		Song song = new Song("Hey Jude", "The Beatles", "Hey Jude");
		Bitmap cover = new SongManager().loadCoverSync(song);
		assertNotNull(cover);
		// loadCoverSync stores the cover link it found on the song, and that image is then held in
		// the ImageManager cache.
		assertEquals("http://img3.douban.com/lpic/s5.jpg", song.getCoverLink());
		assertTrue(ImageManager.getInstance().isImageCacheValid(song.getCoverLink()));

		assertNull(new SongManager().loadCoverSync(new Song("Unknown", "Nobody", "")));
		// An empty URL downloads nothing and reports false.
		assertFalse(ImageManager.getInstance().downloadBitmap(""));
	}
}
