/*
 * Wraps an opened connection; the request runs and its body is read at the first call.
 */
package com.telnotra.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The body of an HTTP request, read when asked for. */
public class Response {
	private final HttpURLConnection conn;

	public Response(HttpURLConnection conn) {
		this.conn = conn;
	}

	public byte[] asBytes() throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until the end of the stream; the finally block closes the stream and
			// disconnects even if reading fails.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	public String asString() throws IOException {
		// Decodes the whole body as UTF-8.
		return new String(asBytes(), "UTF-8");
	}
}
