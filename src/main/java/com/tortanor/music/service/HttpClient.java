/*
 * Every request goes through fetch. It opens a connection with 20-second connect and read
 * timeouts, writes a JSON body as a POST when one is given, and turns any non-2xx status into an
 * IOException. fetch hands the Content-Type back through a one-element array so request can pick
 * the charset for decoding; getUrlAsBytes passes an array it discards. The connection is
 * disconnected on both success and failure.
 */
package com.tortanor.music.service;

import com.tortanor.music.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP requests. Text is decoded in the charset that the response names, else UTF-8. Every
 * failure, an error status included, gives null.
 */
public class HttpClient {
	private static final String TAG = HttpClient.class.getSimpleName();

	/**
	 * Takes the value after charset=, with or without quotes: text/html; charset="ISO-8859-1"
	 * yields ISO-8859-1.
	 */
	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

	private static final int TIMEOUT = 20000;

	public static String getUrlAsString(String url) {
		return request(url, null);
	}

	/**
	 * POSTs {@code json} as a JSON body and returns the response text.
	 */
	public static String postUrlAsString(String url, String json) {
		return request(url, json);
	}

	/**
	 * GETs the URL's bytes.
	 */
	public static byte[] getUrlAsBytes(String url) {
		return fetch(url, null, new String[1]);
	}

	private static String request(String url, String json) {
		String[] contentType = new String[1];
		byte[] body = fetch(url, json, contentType);
		if (body == null) {
			return null;
		}
		// A missing Content-Type is matched as an empty string, so decoding falls back to UTF-8.
		Matcher matcher = CHARSET_PATTERN.matcher(contentType[0] == null ? "" : contentType[0]);
		try {
			return new String(body, matcher.find() ? matcher.group(1) : "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Can not decode " + url + ": " + e);
			return null;
		}
	}

	private static byte[] fetch(String url, String json, String[] contentType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (json != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// Integer division gives the status class: 204 / 100 = 2 passes, while 304 gives 3 and
			// fails.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			// Read only after a success status, so a failed request leaves contentType[0] null.
			contentType[0] = connection.getContentType();
			return read(connection.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "Can not request " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
