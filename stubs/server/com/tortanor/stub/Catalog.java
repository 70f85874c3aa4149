/*
 * The catalog that the stand-ins of the music server (MusicServer) and of the web sites
 * (SogouSite, YoudaoSite, SosoSite, DoubanSite) compute their answers from: songs, playlists, top
 * songs and keywords, read from stubs/catalog.json. It also makes the media they serve: a solid
 * placeholder image per cover and a short silent MP3 with an ID3v2.3 tag per song.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Catalog {
	public static final String MUSIC_HOST = "music.tortanor.example";

	private static JSONObject sData;

	private Catalog() {
	}

	/** Routes the music server and the web sites of this catalog on {@code server}. */
	public static StubServer route(StubServer server) {
		DoubanSite douban = new DoubanSite();
		return server.route(MUSIC_HOST, new MusicServer()).route("mp3.sogou.com", new SogouSite())
				.route("mp3.youdao.com", new YoudaoSite()).route("cgi.music.soso.com", new SosoSite())
				.route("www.douban.com", douban).route(DoubanSite.IMAGE_HOST, douban);
	}

	static synchronized JSONObject data() {
		if (sData == null) {
			try {
				sData = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "catalog.json")), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sData;
	}

	static List<JSONObject> list(String name) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray array = data().optJSONArray(name);
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optJSONObject(i));
		}
		return result;
	}

	static JSONObject song(long id) {
		for (JSONObject song : list("songs")) {
			if (song.optLong("Id") == id) {
				return song;
			}
		}
		return null;
	}

	static List<JSONObject> songs(JSONArray ids) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length(); i++) {
			result.add(song(ids.optLong(i)));
		}
		return result;
	}

	/**
	 * The songs listed by {@code site} (every song for null) whose title, artist and album hold
	 * every word of {@code keyword}, ignoring case; none for a blank keyword.
	 */
	static List<JSONObject> find(String keyword, String site) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		String[] words = keyword == null ? new String[0] : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
		if (words[0].length() == 0) {
			return result;
		}
		for (JSONObject song : list("songs")) {
			String text = (song.optString("Title") + " " + song.optString("Artist") + " " + song.optString("Album"))
					.toLowerCase(Locale.ROOT);
			boolean match = site == null || (" " + song.optString("Sites") + " ").contains(" " + site + " ");
			for (String word : words) {
				match &= text.contains(word);
			}
			if (match) {
				result.add(song);
			}
		}
		return result;
	}

	/** The song's mp3, served by the music server. */
	static String link(JSONObject song) {
		return "http://" + MUSIC_HOST + "/mp3/" + song.optLong("Id") + ".mp3";
	}

	/** The JSON object of a song in the shape that the music server sends. */
	static JSONObject toJson(JSONObject song) {
		try {
			JSONObject json = new JSONObject().put("Id", song.optLong("Id")).put("Title", song.optString("Title"))
					.put("Artist", song.optString("Artist")).put("Album", song.optString("Album"))
					.put("Link", link(song)).put("MimeType", "audio/mpeg");
			if (song.has("Cover")) {
				json.put("Cover", "http://" + MUSIC_HOST + "/" + song.optString("Cover"));
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 32x32 image of one colour taken from {@code name}, as "png" or "jpg". */
	static byte[] image(String name, String format) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xffffff;
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** An ID3v2.3 tag with the song's title, artist and album, then 20 silent MPEG-1 layer III frames. */
	static byte[] mp3(JSONObject song) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[][] fields = { { "TIT2", "Title" }, { "TPE1", "Artist" }, { "TALB", "Album" } };
		for (String[] field : fields) {
			byte[] text = song.optString(field[1]).getBytes("UTF-16");
			if (text.length > 0) {
				int size = text.length + 1;
				frames.write(field[0].getBytes("ISO-8859-1"));
				frames.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 1 });
				frames.write(text);
			}
		}
		int size = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
				(byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
		frames.writeTo(out);
		// 128 kbit/s at 44.1 kHz: 417 bytes a frame
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xff;
		frame[1] = (byte) 0xfb;
		frame[2] = (byte) 0x90;
		frame[3] = 0x64;
		for (int i = 0; i < 20; i++) {
			out.write(frame);
		}
		return out.toByteArray();
	}

	/** The request's query, decoded in {@code charset}. */
	static Map<String, String> query(HttpExchange exchange, String charset) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			result.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return result;
	}

	/** Sends {@code page} as html in {@code charset}. */
	static void send(HttpExchange exchange, String page, String charset) throws IOException {
		StubServer.send(exchange, 200, "text/html; charset=" + charset, page.getBytes(charset));
	}

	/** Text with &, < and > escaped for a page. */
	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
