/*
 * Stand-in for the web site mp3.youdao.com: its song search (search) and same-song download
 * (samesong) pages, in UTF-8, computed from the Catalog for what was asked, in the shapes that
 * YouDaoMusicProvider reads.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class YoudaoSite implements HttpHandler {
	private static final String CHARSET = "UTF-8";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Catalog.query(exchange, CHARSET);
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		if (path.equals("/search")) {
			List<JSONObject> songs = Catalog.find(query.get("q"), "youdao");
			int start = Integer.parseInt(query.get("start"));
			for (int i = start; i < Math.min(songs.size(), start + Integer.parseInt(query.get("len"))); i++) {
				JSONObject song = songs.get(i);
				page.append("<tr><td><!--title start--><a href=\"javascript:void(null)\" onclick='openDetailUrl(this, \"")
						.append(song.optLong("Id")).append("\", ").append(i + 1).append(")'>")
						.append(Catalog.html(song.optString("Title"))).append("</a><!--title end--></td>\n<td><!--artist start-->")
						.append(Catalog.html(song.optString("Artist"))).append("<!--artist end--></td>\n<td><!--album start-->&nbsp;")
						.append(Catalog.html(song.optString("Album"))).append("<!--album end--></td></tr>\n");
			}
		} else if (path.equals("/samesong")) {
			JSONObject song = Catalog.song(Long.parseLong(query.get("d")));
			if (song != null) {
				page.append("<tr><td nowrap>1</td><td>").append(Catalog.html(song.optString("Title")))
						.append("</td><td><a target=\"_blank\" href=\"").append(Catalog.link(song)).append("\">mp3</a></td></tr>\n");
			}
		} else {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Catalog.send(exchange, page.append("</table></body></html>\n").toString(), CHARSET);
	}
}
