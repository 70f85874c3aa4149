/*
 * Stand-in for the web site cgi.music.soso.com: its song search page (fcgi-bin/m.q), in GB2312,
 * computed from the Catalog for what was asked, in the shape that SosoMusiciProvider reads: each
 * row's resource field lists an upload-host preview first and then the song's mp3.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SosoSite implements HttpHandler {
	private static final String CHARSET = "GB2312";
	private static final int PAGE_SIZE = 10;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/fcgi-bin/m.q")) {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> query = Catalog.query(exchange, CHARSET);
		List<JSONObject> songs = Catalog.find(query.get("w"), "soso");
		int number = Integer.parseInt(query.get("p"));
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		for (int i = (number - 1) * PAGE_SIZE; i < Math.min(songs.size(), number * PAGE_SIZE); i++) {
			JSONObject song = songs.get(i);
			long id = song.optLong("Id");
			page.append("<tr><td class=\"data\">").append(id).append("@@").append(song.optString("Title")).append("@@")
					.append(song.optString("Album")).append("@@").append(song.optString("Artist"))
					.append("@@0@@0@@128@@mp3@@FIhttp://upload.music.soso.com/preview/").append(id)
					.append(".mp3;|SI").append(Catalog.link(song)).append(";@@</td></tr>\n");
		}
		Catalog.send(exchange, page.append("</table></body></html>\n").toString(), CHARSET);
	}
}
