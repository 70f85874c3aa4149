/*
 * Stand-in for the web site www.douban.com (its subject search page, UTF-8) and for its image host
 * img3.douban.com: the search lists a small cover (spic) for each Catalog song that holds the
 * words asked, and the image host serves a placeholder jpg for each song's small and large cover.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONObject;

public class DoubanSite implements HttpHandler {
	static final String IMAGE_HOST = "img3.douban.com";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/subject_search")) {
			StringBuilder page = new StringBuilder("<html><body><img src=\"http://" + IMAGE_HOST + "/pics/logo.png\" />\n");
			for (JSONObject song : Catalog.find(Catalog.query(exchange, "UTF-8").get("search_text"), null)) {
				page.append("<div><img src=\"http://").append(IMAGE_HOST).append("/spic/s").append(song.optLong("Id"))
						.append(".jpg\" alt=\"").append(Catalog.html(song.optString("Album"))).append("\" /></div>\n");
			}
			Catalog.send(exchange, page.append("</body></html>\n").toString(), "UTF-8");
		} else if (path.matches("/[ls]pic/s\\d+\\.jpg") && Catalog.song(Long.parseLong(path.substring(7, path.length() - 4))) != null) {
			StubServer.send(exchange, 200, "image/jpeg", Catalog.image(path, "jpg"));
		} else {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
		}
	}
}
