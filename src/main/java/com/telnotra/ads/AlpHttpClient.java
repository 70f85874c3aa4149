/*
 * Opens a GET connection with 20-second connect and read timeouts; the request goes out when the
 * Response is read.
 */
package com.telnotra.ads;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlpHttpClient {
	public Response get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		return new Response(conn);
	}
}
