/*
 * Stand-in for the web site mp3.sogou.com: its song search (music.so), download (down.so) and
 * lyric search (lyric.so) pages and its lyric texts (downlrc.so), in GBK, computed from the
 * Catalog for what was asked, in the shapes that SogouMusicProvider and SogouMusicLyricProvider
 * read. Queries come GBK-encoded.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SogouSite implements HttpHandler {
	private static final String CHARSET = "GBK";
	private static final int PAGE_SIZE = 10;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Catalog.query(exchange, CHARSET);
		StringBuilder page = new StringBuilder("<html><body>\n");
		if (path.equals("/music.so")) {
			List<JSONObject> songs = Catalog.find(query.get("query"), "sogou");
			int number = Integer.parseInt(query.get("page"));
			page.append("<table>\n");
			for (int i = (number - 1) * PAGE_SIZE; i < Math.min(songs.size(), number * PAGE_SIZE); i++) {
				JSONObject song = songs.get(i);
				String album = Catalog.html(song.optString("Album"));
				page.append("<tr><td><input id=\"checkboxmc_").append(i + 1).append("\" type=\"checkbox\" t=\"")
						.append(URLEncoder.encode(song.optString("Title"), CHARSET)).append("\" s=\"")
						.append(URLEncoder.encode(song.optString("Artist"), CHARSET)).append("\" cid=\"").append(song.optLong("Id"))
						.append("\" /></td>\n<td><a href=\"http://mp3.sogou.com/album.so?id=").append(song.optLong("Id"))
						.append("\" title=\"").append(album).append("\" target=_blank uigs=\"consume=music_album&music_album=")
						.append(i + 1).append("\" >").append(album).append("</a>&nbsp;</td>\n<td nowrap>03:")
						.append(10 + i).append("<!-- length --></td></tr>\n");
			}
			page.append("</table>\n");
		} else if (path.equals("/down.so")) {
			page.append("<a href=\"http://mp3.sogou.com/\">home</a>\n");
			JSONObject song = Catalog.song(Long.parseLong(query.get("gid")));
			if (song != null) {
				page.append("<a href=\"").append(Catalog.link(song)).append("\">download</a>\n");
			}
		} else if (path.equals("/lyric.so")) {
			List<JSONObject> songs = Catalog.find(query.get("query"), null);
			for (int i = 0; i < songs.size(); i++) {
				JSONObject song = songs.get(i);
				page.append("<div><a href=\"#\" class=\"lyric_song\">").append(Catalog.html(song.optString("Title")))
						.append("</a> - <a href=\"#\" class=\"lyric_singer\">").append(Catalog.html(song.optString("Artist")))
						.append("</a> - <a href=\"#\" class=\"lyric_album\">").append(Catalog.html(song.optString("Album")))
						.append("</a>\n<span uigs=\"lyric_search_mp3_").append(i + 1).append("\"></span> <a href=\"downlrc.so?id=")
						.append(song.optLong("Id")).append("\">lrc</a></div>\n");
			}
		} else if (path.equals("/downlrc.so") && Catalog.song(Long.parseLong(query.get("id"))) != null) {
			// an lrc text, its lines ended by <br> as the page gives them
			JSONObject song = Catalog.song(Long.parseLong(query.get("id")));
			String[] fields = { "Title", "Artist", "Album" };
			StringBuilder lrc = new StringBuilder();
			for (String field : fields) {
				lrc.append("[").append(field.substring(0, 2).toLowerCase(Locale.ROOT)).append(":")
						.append(Catalog.html(song.optString(field))).append("]<br>");
			}
			for (int i = 0; i < fields.length; i++) {
				lrc.append("[00:0").append(i * 4).append(".00]").append(Catalog.html(song.optString(fields[i]))).append("<br>");
			}
			Catalog.send(exchange, lrc.toString(), CHARSET);
			return;
		} else {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Catalog.send(exchange, page.append("</body></html>\n").toString(), CHARSET);
	}
}
