/*
 * Searches an online catalogue for songs and returns them as online Songs tagged with the Soso
 * source. search builds a GB2312-encoded query URL for a page, fetches it through HttpClient, and
 * parseHtml scans the HTML with one regex whose '@@'-separated groups give the title, album,
 * artist and a resource field. getDownloadUrlFromString picks an mp3 link from that field, and
 * rows without one are dropped. The result is null when encoding or the fetch fails, otherwise a
 * possibly empty list.
 */
package com.tortanor.music.online;

import com.tortanor.music.model.SearchSource;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.HttpClient;
import com.tortanor.music.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SosoMusiciProvider implements IMusicProvider {
	private static final String TAG = SosoMusiciProvider.class.getSimpleName();

	private static final String SEARCH_URL_TEMP = "http://cgi.music.soso.com/fcgi-bin/m.q?w=%s&p=%d&source=1&t=1";

	/**
	 * Groups 3 and 4 may be absent, so album and artist can be null; group 9 is the resource field
	 * handed to getDownloadUrlFromString.
	 */
	private static final Pattern MUSIC_SOSO_PATTERN = Pattern.compile(
			"<td class=\"data\">([^@]+)@@([^@]+)@@([^@]+)?@@([^@]+)?@@([^@]+)@@([^@]+)@@([^@]+)@@([^@]+)@@([^@]+)@@");

	private static final String DEFAULT_ENCODING = "GB2312";

	@Override
	public List<Song> search(String key) {
		Log.d(TAG, "search songs ...");
		// Pages start at 1, so this asks for the first page.
		return search(key, 1);
	}

	@Override
	public List<Song> search(String key, int index) {
		String searchUrl = buildSearchUrl(key, index);
		Log.d(TAG, "buildSearchUrl url = " + searchUrl);
		if (searchUrl == null) {
			return null;
		}
		String html = HttpClient.getUrlAsString(searchUrl);
		if (html != null) {
			return parseHtml(html);
		} else {
			return null;
		}
	}

	private List<Song> parseHtml(String html) {
		List<Song> songs = new ArrayList<Song>();

		Matcher m = MUSIC_SOSO_PATTERN.matcher(html);
		while (m.find()) {
			String link = getDownloadUrlFromString(m.group(9));
			if (link != null) {
				String title = m.group(2);
				String album = m.group(3);
				String artist = m.group(4);
				Song song = new Song(title, artist, album, link);
				song.setSearchSource(SearchSource.Soso);
				song.setSongsType(Song.SONGS_TYPE_ONLINE);
				Log.v(TAG, "Soso::title:" + song.getTitle() + ",artist:"
						+ song.getArtist() + ",album:" + song.getAlbum() + ""
						+ "link:" + song.getLink());
				songs.add(song);
			}
		}
		return songs;
	}

	// Picks the first mp3 link out of the ';'-separated resource field.
	private String getDownloadUrlFromString(String resourceStr) {
		if (resourceStr == null) {
			return null;
		}
		String[] spliteStrings = resourceStr.split(";", 100);
		String rtnStr = null, tempStr = null;

		if (spliteStrings != null) {
			int len = spliteStrings.length;
			for (int i = 0; i < len; i++) {
				tempStr = spliteStrings[i].trim();
				if (tempStr != null && tempStr.startsWith("FI")) {
					tempStr = tempStr.substring(2);
				}
				if (tempStr != null && tempStr.startsWith("|SI")) {
					tempStr = tempStr.substring(3);
				}

				if (!tempStr.startsWith("http://upload") && tempStr.endsWith("mp3")) {
					rtnStr = tempStr; 
					return rtnStr;
				}

			}
		}
		return rtnStr;
	}

	private String buildSearchUrl(String key, int index) {
		try {
			String searchKey = URLEncoder.encode(key, DEFAULT_ENCODING);
			return String.format(SEARCH_URL_TEMP, searchKey, index);
		} catch (UnsupportedEncodingException e) {
			Log.e(null, "Can not encode " + key);
			return null;
		}
	}
}
