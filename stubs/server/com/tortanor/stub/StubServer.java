/*
 * Stand-in for the servers that the app reaches over http (its music and account servers, the
 * four web sites, the ad servers): one server on loopback. The JVM's proxy setting sends every
 * http:// URL that the code names here, and each request goes to the stand-in registered for
 * its Host header, so no host in the code changes.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {
	private static StubServer sInstance;

	private final HttpServer mServer;
	private final Map<String, HttpHandler> mHosts = new ConcurrentHashMap<String, HttpHandler>();

	private StubServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				String key = (host == null ? "" : host.replaceAll(":\\d+$", "")) + exchange.getRequestURI().getPath();
				HttpHandler handler = null;
				int longest = -1;
				for (Map.Entry<String, HttpHandler> entry : mHosts.entrySet()) {
					if (key.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
						handler = entry.getValue();
						longest = entry.getKey().length();
					}
				}
				try {
					if (handler == null) {
						send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes("UTF-8"));
					} else {
						handler.handle(exchange);
					}
				} catch (RuntimeException e) {
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	/** Starts the server once and points the JVM's http proxy at it. */
	public static synchronized StubServer start() {
		if (sInstance == null) {
			try {
				sInstance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sInstance.mServer.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return sInstance;
	}

	/**
	 * Answers the requests for {@code hostAndPath} ("host" or "host/path/prefix") with
	 * {@code handler}; the longest registered prefix wins.
	 */
	public StubServer route(String hostAndPath, HttpHandler handler) {
		mHosts.put(hostAndPath, handler);
		return this;
	}

	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return result;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return result;
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
