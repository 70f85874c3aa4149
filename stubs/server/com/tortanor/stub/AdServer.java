/*
 * Stand-in for the in-house ad server (host api.adserver.example). GET /api/GetData.ashx?sig=
 * takes the device's fields as name=value pairs joined by "*", and answers an HTML ad made for
 * them (language, model, screen width), whose link opens an app's market page.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer implements HttpHandler {
	public static final String HOST = "api.adserver.example";

	/** The app that the ads are for. */
	public volatile String mAdPackage = "org.example.radio";
	/** The fields of each ad request. */
	public final List<Map<String, String>> mRequests = new CopyOnWriteArrayList<Map<String, String>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String sig = StubServer.query(exchange).get("sig");
		if (!exchange.getRequestURI().getPath().equals("/api/GetData.ashx") || sig == null) {
			StubServer.send(exchange, 400, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : sig.split("\\*")) {
			String[] nv = pair.split("=", 2);
			fields.put(nv[0], nv.length > 1 ? nv[1] : "");
		}
		mRequests.add(fields);
		String html = "<html><body style=\"margin:0;width:" + fields.get("swid") + "px\">"
				+ "<a href=\"market://details?id=" + mAdPackage + "\">"
				+ "Free radio"
				+ " for your " + fields.get("mo") + "</a></body></html>";
		StubServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
