/*
 * Stand-in for the app's own music server (host music.tortanor.example, the manifest's
 * TORTANOR_SERVER_URL): the JSON endpoints under /m (keywords, playlists, songs, the top
 * recommendation list, keyword records and the songs they found, play statistics), the cover
 * images under /cover and each song's mp3 under /mp3, all computed from the Catalog and from what
 * was sent. Keyword counts, found songs and uploaded statistics are kept in memory.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicServer implements HttpHandler {
	private final List<JSONObject> mKeywords = new ArrayList<JSONObject>();
	/** The songs last recorded as found for each keyword (lower case). */
	private final Map<String, JSONArray> mFound = new ConcurrentHashMap<String, JSONArray>();
	/** The statistics rows accepted by /m/uploadSongs. */
	public final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<JSONObject>());

	public MusicServer() {
		try {
			for (JSONObject keyword : Catalog.list("keywords")) {
				mKeywords.add(new JSONObject(keyword.toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = StubServer.query(exchange);
		JSONObject song = path.matches("/mp3/\\d+\\.mp3") ? Catalog.song(Long.parseLong(path.substring(5, path.length() - 4))) : null;
		try {
			if (path.startsWith("/cover/") && isCover(path.substring(1))) {
				StubServer.send(exchange, 200, "image/png", Catalog.image(path, "png"));
			} else if (song != null) {
				StubServer.send(exchange, 200, "audio/mpeg", Catalog.mp3(song));
			} else {
				Object answer = answer(path, query, exchange);
				if (answer == null) {
					StubServer.send(exchange, 404, "text/plain", new byte[0]);
				} else {
					StubServer.send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
				}
			}
		} catch (JSONException e) {
			StubServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private Object answer(String path, Map<String, String> query, HttpExchange exchange) throws JSONException, IOException {
		if (path.equals("/m/keyword/get")) {
			return keywords(Integer.parseInt(query.get("count")));
		} else if (path.equals("/m/keyword/record")) {
			record(query.get("keyword"), new JSONArray(new String(StubServer.body(exchange), "UTF-8")));
			return result(true, 200);
		} else if (path.equals("/m/keyword/search")) {
			JSONArray found = mFound.get(query.get("keyword").toLowerCase(Locale.ROOT));
			return found == null ? new JSONArray() : found;
		} else if (path.equals("/m/topSongs/playlist") || path.equals("/m/playlist/byType")) {
			return playlists("Type", query.get("type"), parse(query.get("startIndex"), 0), parse(query.get("size"), parse(query.get("count"), -1)));
		} else if (path.equals("/m/playlist/byCategory")) {
			return playlists("Category", query.get("category"), 0, parse(query.get("count"), -1));
		} else if (path.equals("/m/songlist")) {
			for (JSONObject playlist : Catalog.list("playlists")) {
				if (String.valueOf(playlist.optLong("Id")).equals(query.get("playlistId"))) {
					return songs(Catalog.songs(playlist.optJSONArray("Songs")), parse(query.get("startIndex"), 0), parse(query.get("size"), -1));
				}
			}
			return new JSONArray();
		} else if (path.equals("/m/recommendationList")) {
			Set<String> types = new LinkedHashSet<String>();
			for (JSONObject playlist : Catalog.list("playlists")) {
				if (query.get("category") == null || playlist.optString("Category").equalsIgnoreCase(query.get("category"))) {
					types.add(playlist.optString("Type"));
				}
			}
			return new JSONObject().put("Songs", songs(Catalog.songs(Catalog.data().optJSONArray("top")), 0, parse(query.get("songsSize"), -1)))
					.put("PlaylistType", new JSONArray(types));
		} else if (path.equals("/m/uploadSongs")) {
			JSONArray rows = new JSONArray(new String(StubServer.body(exchange), "UTF-8"));
			for (int i = 0; i < rows.length(); i++) {
				if (Catalog.song(rows.getJSONObject(i).optLong("SongId")) == null) {
					return result(false, 404);
				}
			}
			for (int i = 0; i < rows.length(); i++) {
				uploads.add(rows.getJSONObject(i));
			}
			return result(true, 200);
		}
		return null;
	}

	private static int parse(String value, int fallback) {
		return value == null ? fallback : Integer.parseInt(value);
	}

	private static JSONObject result(boolean success, int code) throws JSONException {
		return new JSONObject().put("Result", success).put("ResultCode", code);
	}

	private synchronized JSONArray keywords(int count) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(mKeywords);
		Collections.sort(sorted, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("SearchCount"), a.optLong("SearchCount"));
			}
		});
		return new JSONArray(sorted.subList(0, Math.min(count, sorted.size())));
	}

	private synchronized void record(String keyword, JSONArray found) throws JSONException {
		mFound.put(keyword.toLowerCase(Locale.ROOT), found);
		for (JSONObject entry : mKeywords) {
			if (entry.optString("Keyword").equalsIgnoreCase(keyword)) {
				entry.put("SearchCount", entry.optLong("SearchCount") + 1).put("LastSearchDate", System.currentTimeMillis());
				return;
			}
		}
		mKeywords.add(new JSONObject().put("Keyword", keyword).put("SearchCount", 1).put("LastSearchDate", System.currentTimeMillis()));
	}

	/** The playlists whose {@code key} equals {@code value} (any case; all for null), from {@code start}, at most {@code size} (all for -1). */
	private static JSONArray playlists(String key, String value, int start, int size) throws JSONException {
		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (JSONObject playlist : Catalog.list("playlists")) {
			if (value == null || playlist.optString(key).equalsIgnoreCase(value)) {
				matches.add(new JSONObject(playlist, new String[] { "Id", "Title", "Description", "Cover", "Type", "Category" })
						.put("LastModify", 1300000000000L + playlist.optLong("Id")));
			}
		}
		return new JSONArray(page(matches, start, size));
	}

	private static JSONArray songs(List<JSONObject> songs, int start, int size) {
		JSONArray array = new JSONArray();
		for (JSONObject song : page(songs, start, size)) {
			array.put(Catalog.toJson(song));
		}
		return array;
	}

	private static <T> List<T> page(List<T> list, int start, int size) {
		int from = Math.min(start, list.size());
		return list.subList(from, size < 0 ? list.size() : Math.min(list.size(), from + size));
	}

	private static boolean isCover(String cover) {
		List<JSONObject> all = Catalog.list("songs");
		all.addAll(Catalog.list("playlists"));
		for (JSONObject item : all) {
			if (cover.equals(item.optString("Cover"))) {
				return true;
			}
		}
		return false;
	}
}
