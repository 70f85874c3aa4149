/*
 * Checks that the online song list loads pages as it is scrolled to its end and recovers from a
 * failed page. The songlist route answers 500 for any page past the first while sDown is set, and
 * the page size shrinks to 2 so the four stub songs span two pages. After the first page a retry
 * footer shows; clearing sDown and tapping it loads the rest until the adapter reports no more
 * data. The finally block restores the static page size and the plain route, since both outlive
 * the test.
 */
package com.tortanor.music.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.host.Host;
import com.tortanor.music.view.AutoLoadAdapter;
import com.tortanor.music.view.AutoLoadListView;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.MusicServer;
import com.tortanor.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoLoadListTest {
	/**
	 * Read inside the server's route handler, so volatile makes the test thread's change visible
	 * there.
	 */
	private static volatile boolean sDown;

	@Test
	public void listPagesAtItsEndAndRetriesAFailedPage() throws Exception {
		MusicServer music = new MusicServer();
		Catalog.route(StubServer.start()).route(Catalog.MUSIC_HOST + "/m/songlist", exchange -> {
			// startIndex is compared as a string, so the first page, at index 0, is served even
			// while sDown is set.
			if (sDown && !"0".equals(StubServer.query(exchange).get("startIndex"))) {
				StubServer.send(exchange, 500, "text/plain", new byte[0]);
			} else {
				music.handle(exchange);
			}
		});
		int page = AutoLoadAdapter.ITEM_COUNT_PER_PAGE;
		// With 2 items per page the four songs need two requests, the second of which fails while
		// sDown is set.
		AutoLoadAdapter.ITEM_COUNT_PER_PAGE = 2;
		sDown = true;
		try {
			Intent playlist = new Intent(RuntimeEnvironment.getApplication(), OnlineSongsActivity.class)
					.putExtra("com.tortanor.extra.id", 21L).putExtra("com.tortanor.extra.title", "Sunny Morning");
			OnlineSongsActivity screen = Robolectric.buildActivity(OnlineSongsActivity.class, playlist).setup().get();
			AutoLoadListView list = (AutoLoadListView) screen.findViewById(R.id.list_main);
			// Waits for the first page and for the retry footer that its failed follow-up request
			// leaves showing.
			Host.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0 && retry(list) != null);
			assertEquals(Arrays.asList("Yesterday", "Hey Jude"), titles(list));
			assertEquals(1, list.getFooterViewsCount());

			sDown = false;
			retry(list).performClick();
			// Four titles with loading finished means the retried page arrived.
			Host.idleUntil(() -> titles(list).size() == 4 && !adapter(list).isLoadingMore());
			Host.idleUntil(() -> !adapter(list).hasMoreData(0, 0, 0));
			assertEquals(Arrays.asList("Yesterday", "Hey Jude", "Imagine", "Blue River"), titles(list));
			assertNull(retry(list));
		} finally {
			AutoLoadAdapter.ITEM_COUNT_PER_PAGE = page;
			StubServer.start().route(Catalog.MUSIC_HOST + "/m/songlist", music);
		}
	}

	private static AutoLoadAdapter<?> adapter(ListView list) {
		// A list with a footer wraps its adapter in a HeaderViewListAdapter, so the paging adapter
		// is unwrapped from it.
		return (AutoLoadAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			titles.add(((TextView) adapter(list).getView(i, null, list).findViewById(R.id.song_title)).getText().toString());
		}
		return titles;
	}

	/** The retry text of the list's footer while it shows. */
	private static View retry(ListView list) {
		// findViewsWithText matches by displayed text; only a view that is shown counts, so null
		// means the footer's retry is hidden.
		ArrayList<View> found = new ArrayList<View>();
		list.findViewsWithText(found, RuntimeEnvironment.getApplication().getString(R.string.mobosquare_retry),
				View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown()) {
				return view;
			}
		}
		return null;
	}
}
