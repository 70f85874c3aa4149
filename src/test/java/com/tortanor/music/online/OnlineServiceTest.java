/*
 * Drives OnlineServiceProvider's music-server calls (search tips, recommendations, playlists by
 * type, song paging, keyword recording and statistics upload) against a MusicServer reached
 * through StubServer. Catalog.route registers its hosts first, then MusicServer is bound to
 * Catalog.MUSIC_HOST, the host the tortanor.server property names. The Listener helper counts
 * completions so a test can wait for an exact number of callbacks. That matters where one call
 * reports twice, first from rows kept in the database and again after the server replies. Tests
 * that switch the property to the down host check what the provider does when the server fails.
 */
package com.tortanor.music.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.Keyword;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.PlayListType;
import com.tortanor.music.model.Result;
import com.tortanor.music.model.SearchSource;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.service.manager.OnlineServiceManager;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.MusicServer;
import com.tortanor.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The music server jobs, through OnlineServiceProvider against the stand-in MusicServer. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {

	/**
	 * Held in a field so a test can inspect the statistics the server received through its uploads
	 * list.
	 */
	private final MusicServer mServer = new MusicServer();
	private OnlineServiceProvider mProvider;
	private TableManager mTables;

	/** Records the listener's last onTaskComplete. */
	static class Listener<R> implements TaskListener<R> {
		/**
		 * Counts every completion so await can require an exact total, not merely a minimum.
		 */
		int completes;
		boolean success;
		R result;

		@Override
		public void onTaskBegin() {
		}

		@Override
		public void onTaskCancel() {
		}

		@Override
		public void onTaskComplete(boolean ok, R aResult) {
			completes++;
			success = ok;
			result = aResult;
		}

		/**
		 * idleUntil returns once completes reaches count, and the assertEquals then fails if extra
		 * callbacks arrived, so await(1) fails when two completions already ran.
		 */
		Listener<R> await(int count) throws InterruptedException {
			Host.idleUntil(() -> completes >= count);
			assertEquals(count, completes);
			return this;
		}
	}

	@Before
	public void setUp() {
		Catalog.route(StubServer.start()).route(Catalog.MUSIC_HOST, mServer);
		System.setProperty("tortanor.server", "http://" + Catalog.MUSIC_HOST);
		Context app = RuntimeEnvironment.getApplication();
		mTables = TableManager.init(app);
		OnlineServiceManager.init(app);
		mProvider = OnlineServiceProvider.getInstance(app);
	}

	private static List<String> titles(List<?> items) {
		List<String> titles = new ArrayList<String>();
		for (Object item : items) {
			// Maps each item to the text the assertions compare. Anything that is not a Song,
			// PlayList or Keyword is cast to PlayListType, so any other type throws
			// ClassCastException.
			titles.add(item instanceof Song ? ((Song) item).getTitle() : item instanceof PlayList ? ((PlayList) item).getTitle()
					: item instanceof Keyword ? ((Keyword) item).getKeyword() : ((PlayListType) item).getType());
		}
		return titles;
	}

	/**
	 * Looks the keyword up in the synchronous list and returns its search count, or 0 when it is
	 * absent. That is why a keyword's first recording should read 1.
	 */
	private long count(String keyword) {
		for (Keyword k : mProvider.getKeywordsSync()) {
			if (k.getKeyword().equals(keyword)) {
				return k.getSearchTime();
			}
		}
		return 0;
	}

	@Test
	public void searchTipsComeFromTheServerMostSearchedFirst() throws Exception {
		Listener<List<Keyword>> listener = new Listener<List<Keyword>>();
		mProvider.setLoadKeywordTaskListener(listener);
		mProvider.getKeywords();
		listener.await(1);
		assertTrue(listener.success);
		// The server returns the tips most searched first, and the leading keyword has been
		// searched 30 times.
		assertEquals(Arrays.asList("邓丽君", "beatles", "love", "imagine"), titles(listener.result));
		assertEquals(30, listener.result.get(0).getSearchTime());
	}

	@Test
	public void searchTipsFailWhenTheServerIsDown() throws Exception {
		// Set after setUp has already run, so the provider is initialised against the working host
		// but the call goes to the failing one.
		System.setProperty("tortanor.server", "http://down.tortanor.example");
		Listener<List<Keyword>> listener = new Listener<List<Keyword>>();
		mProvider.setLoadKeywordTaskListener(listener);
		mProvider.getKeywords();
		assertFalse(listener.await(1).success);
	}

	@Test
	public void recommendedPlaylistsAreKeptAndShownFromTheDatabase() throws Exception {
		Listener<List<PlayList>> listener = new Listener<List<PlayList>>();
		mProvider.setLoadRecommendationTaskListener(listener);
		mProvider.getRecommendationPlayList("en", 5);
		listener.await(1);
		assertEquals(Arrays.asList("Sunny Morning", "华语经典"), titles(listener.result));
		// The fetched playlists are also stored as rows of type "Recommendation", in the same
		// order.
		assertEquals(Arrays.asList("Sunny Morning", "华语经典"), titles(mTables.queryPlaylistByType("Recommendation")));

		// a second load shows the kept rows at once; a server that fails keeps them
		System.setProperty("tortanor.server", "http://down.tortanor.example");
		mProvider.getRecommendationPlayList("en", 5);
		// The second call reports from the stored rows right away, before any idling, which raises
		// completes from 1 to 2.
		assertEquals(2, listener.completes);
		// The third completion comes once the request to the failing host ends. It still reports
		// success, and the stored rows are left unchanged.
		listener.await(3);
		assertTrue(listener.success);
		assertEquals(Arrays.asList("Sunny Morning", "华语经典"), titles(mTables.queryPlaylistByType("Recommendation")));
	}

	@Test
	public void playlistsOfOneTypeAndTheirSongsPageByPage() throws Exception {
		Listener<List<PlayList>> listener = new Listener<List<PlayList>>();
		mProvider.setLoadPlaylistTaskListener(listener);
		mProvider.getPlaylistByType("Billboard", 0, -1);
		List<PlayList> playlists = listener.await(1).result;
		assertEquals(Arrays.asList("Billboard Classics"), titles(playlists));

		// The playlist's backup id is the id the server pages that playlist's songs by.
		long id = playlists.get(0).getBackupId();
		Listener<List<Song>> songs = new Listener<List<Song>>();
		mProvider.setLoadSongTaskListener(songs);
		// Requests two songs starting at 0. The later calls start at 2 and 4, and the empty page
		// at 4 shows this playlist has four songs.
		mProvider.getSongsByPlaylistId(id, 0, 2);
		assertEquals(Arrays.asList("Yesterday", "Hey Jude"), titles(songs.await(1).result));
		// The stream link is built from the server host and the song's number, here /mp3/4.mp3.
		assertEquals("http://music.tortanor.example/mp3/4.mp3", songs.result.get(0).getLink());
		assertEquals(Arrays.asList("Let It Be", "Imagine"), titles(mProvider.getSongsByPlaylistIdSync(id, 2, 2)));
		assertTrue(mProvider.getSongsByPlaylistIdSync(id, 4, 2).isEmpty());
	}

	@Test
	public void topRecommendationListIsKeptAsPlaylist500AndSystemTypes() throws Exception {
		Listener<TopRecommendationList> listener = new Listener<TopRecommendationList>();
		mProvider.setRecommendationListListener(listener);
		mProvider.getTopRecommendationList(PlayListCategory.System);
		listener.await(1);
		List<String> songs = Arrays.asList("月亮代表我的心", "Yesterday", "Hey Jude");
		List<String> types = Arrays.asList("Billboard", "UK Chart", "Top songs by year");
		assertEquals(songs, titles(listener.result.getSongList()));
		assertEquals(types, titles(listener.result.getPlayListType()));
		// The songs are stored under the fixed playlist id ID_TOP_RECOMMENDATION and the types
		// under the System category, so the next load can show them without the server.
		assertEquals(songs, titles(mTables.queryOnlineSongsByPlayListId(PlayList.ID_TOP_RECOMMENDATION)));
		assertEquals(types, titles(mTables.queryPlayListTypeByCategory(PlayListCategory.System)));

		// the next load shows the kept list at once, and says it updates
		System.setProperty("tortanor.server", "http://down.tortanor.example");
		// With the server down, the kept list is reported at once, which is completion 2, and a
		// toast says the data is being updated. Completion 3, after the failed request, still
		// carries the same songs.
		mProvider.getTopRecommendationList(PlayListCategory.System);
		assertEquals(2, listener.completes);
		assertEquals(songs, titles(listener.result.getSongList()));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_data_from_server), ShadowToast.getTextOfLatestToast());
		assertEquals(songs, titles(listener.await(3).result.getSongList()));
	}

	@Test
	public void recordingAKeywordRaisesItsCount() throws Exception {
		long before = count("beatles");
		Listener<Result> listener = new Listener<Result>();
		mProvider.setUploadKeywordListener(listener);
		Song found = new Song("Hey Jude", "The Beatles", "Hey Jude", "http://music.tortanor.example/mp3/5.mp3");
		found.setSearchSource(SearchSource.Soso);
		// Records the keyword together with one found song from the Soso source.
		mProvider.recordKeyword("beatles", Arrays.asList(found));
		assertTrue(listener.await(1).success);
		assertEquals(before + 1, count("beatles"));
		// Searching the keyword afterwards returns the recorded song, with its link and search
		// source kept.
		Song kept = mProvider.searchKeywordSync("beatles").get(0);
		assertEquals(found.getLink(), kept.getLink());
		assertEquals(SearchSource.Soso, kept.getSearchSource());
		// Recording with an empty song list still succeeds and creates the new keyword with count
		// 1.
		assertTrue(mProvider.recordKeywordSync("hey jude", new ArrayList<Song>()).isSuccess());
		assertEquals(1, count("hey jude"));
	}

	private void keepStatistic(long songId) {
		SongStatisticData data = new SongStatisticData();
		data.setSongId(songId);
		data.setSongTitle("song " + songId);
		data.setLink("http://music.tortanor.example/mp3/" + songId + ".mp3");
		// needUpload makes the row appear in queryNeedUploadStatisticData; the link is built from
		// the song id, so id 4 gives /mp3/4.mp3.
		data.setNeedUpload(true);
		mTables.insertStatisticData(data);
	}

	@Test
	public void statisticsAreMarkedUploadedOnlyOnResultCode200() throws Exception {
		// The app's start runs its own upload on the serial executor: let it end first.
		new android.os.AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Listener<Result> listener = new Listener<Result>();
		mProvider.setUploadStatisticDataTaskListener(listener);
		keepStatistic(4);
		keepStatistic(999);
		mProvider.uploadSongStatisticData();
		// Song 999 makes the server answer 404. Neither row is marked uploaded and the server
		// keeps nothing, so a batch is refused as a whole.
		assertEquals(404, listener.await(1).result.getResultCode());
		assertEquals(2, mTables.queryNeedUploadStatisticData().size());
		assertTrue(mServer.uploads.isEmpty());

		mTables.deleteStatisticDataBySongId(999);
		keepStatistic(5);
		mProvider.uploadSongStatisticData();
		// Once 999 is deleted and 5 is added, the batch of 4 and 5 gets 200. Both rows are cleared
		// and the server holds the two entries in insertion order.
		assertEquals(200, listener.await(2).result.getResultCode());
		assertTrue(mTables.queryNeedUploadStatisticData().isEmpty());
		assertEquals(2, mServer.uploads.size());
		assertEquals(4, mServer.uploads.get(0).optLong("SongId"));
		// a null entry goes as an empty object, which the server refuses
		assertEquals(404, OnlineServiceManager.getInstance().uploadSongStatisticData(Arrays.asList((SongStatisticData) null)).getResultCode());
	}
}
