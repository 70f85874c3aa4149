/*
 * Searches Sogou's MP3 site for songs and resolves their audio links lazily. `search` builds a
 * GBK-encoded page URL and fetches the HTML. `MUSIC_PATTERN` then yields, for each row, a title
 * and artist (URL-decoded from GBK), a Sogou id and an album. Each row becomes a `SogouMusic`
 * tagged with the Sogou source and the online type. Its real audio link is only looked up on the
 * first `retrieveLink`, which fetches the download page for the stored id and keeps the result
 * with `setLink`.
 */
package com.tortanor.music.online;

import android.text.TextUtils;

import com.tortanor.music.model.SearchSource;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.HttpClient;
import com.tortanor.music.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SogouMusicProvider implements IMusicProvider {

	private static final String TAG = SogouMusicProvider.class.getSimpleName();

	/**
	 * Used both to encode the query and to decode the t and s attributes, so both directions rely
	 * on this one charset.
	 */
	private static final String DEFAULT_ENCODING = "GBK";

	/**
	 * Groups: 1 is the t attribute (title), 2 is s (artist), 3 is cid (the Sogou id), and 4 is the
	 * title attribute, which is used as the album.
	 */
	private static final Pattern MUSIC_PATTERN = Pattern
			.compile("<input id=\"checkboxmc_\\d+\\\"[^/]* t=\"([^\"]*)\"[^/]* s=\"([^\"]*)\"[^/]* cid=\"([^\"]*)\"[\\s\\S]*?\\stitle=\"(.*)\" target=_blank uigs=\"consume=music_album&music_album=\\d+?\" >[\\s\\S]*?</a>&nbsp;[\\s\\S]*?<td nowrap>([^<]+)<!--");

	private static final Pattern DOWNLOAD_PATTERN = Pattern.compile("<a href=\"(http:[^\\\"]*?)\"");

	private static final String SEARCH_URL_TEMP = "http://mp3.sogou.com/music.so?pf=mp3&query=%s&page=%d";

	private static final String DOWNLOAD_URL_TEMP = "http://mp3.sogou.com/down.so?gid=%s";

	@Override
	public List<Song> search(String keyword) {
		Log.d(TAG, "search songs ...");
		return search(keyword, 1);
	}

	/**
	 * Returns null when the URL cannot be built or the fetch fails, and an empty list when nothing
	 * on the page matches.
	 */
	@Override
	public List<Song> search(String keyword, int page) {
		List<Song> results = null;
		String url = buildSearchUrl(keyword, page);
		Log.d(TAG, "buildSearchUrl url = " + url);
		if (url != null) {
			String html = HttpClient.getUrlAsString(url);
			if (html != null) {
				results = parseHtml(html);
			}
		}
		return results;
	}

	private String buildSearchUrl(String keyword, int page) {
		String url = null;
		try {
			String encodeStr = URLEncoder.encode(keyword, DEFAULT_ENCODING);
			url = String.format(SEARCH_URL_TEMP, encodeStr, page);
		} catch (UnsupportedEncodingException e) {
			Log.e(null, "Can not encode " + keyword);
		}
		return url;
	}

	/**
	 * Album is taken from group 4 as matched, while title and artist are URL-decoded, so a '+' in
	 * those two becomes a space.
	 */
	private List<Song> parseHtml(String html) {
		List<Song> contents = new ArrayList<Song>(30);
		Matcher matcher = MUSIC_PATTERN.matcher(html);
		while (matcher.find()) {
			SogouMusic sogouMusic = new SogouMusic();
			try {
				sogouMusic.setTitle(URLDecoder.decode(matcher.group(1), DEFAULT_ENCODING));
				sogouMusic.setArtist(URLDecoder.decode(matcher.group(2), DEFAULT_ENCODING));
				sogouMusic.setAlbum(matcher.group(4));
				sogouMusic.setSogouId(matcher.group(3));
				sogouMusic.setSearchSource(SearchSource.Sougo);
                sogouMusic.setSongsType(Song.SONGS_TYPE_ONLINE);
				Log.v(TAG, "Sogou::title:"+sogouMusic.getTitle()+",artist:"+sogouMusic.getArtist()+",album:"+sogouMusic.getAlbum());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			contents.add(sogouMusic);
		}
		return contents;
	}

	/**
	 * Keeps the Sogou id so that the audio link can be resolved on demand rather than during
	 * search.
	 */
	public static class SogouMusic extends Song {
		private String mId;

		public void setSogouId(String id) {
			this.mId = id;
		}

		/**
		 * A successful parse is stored through setLink, so later calls skip the request. A failed
		 * parse stores null, and because TextUtils.isEmpty treats null as empty, the next call
		 * tries again.
		 */
		@Override
		public String retrieveLink() {
			String url = getLink();
			if (TextUtils.isEmpty(url)) {
				String downloadPage = String.format(DOWNLOAD_URL_TEMP, mId);
				String html = HttpClient.getUrlAsString(downloadPage);
				if (html != null) {
					url = parseHtml(html);
					setLink(url);
				}
			}
			Log.d(TAG, "retrieveLink" + url);
			return url;
		}

		// first link pointing to an .mp3 or .wma file, or null
		private String parseHtml(String html) {
			String url = null;
			// Only hrefs beginning with "http:" are candidates, so an https link is never matched.
			Matcher matcher = DOWNLOAD_PATTERN.matcher(html);
			while (matcher.find()) {
				url = matcher.group(1);
				if (url.endsWith(".mp3") || url.endsWith(".wma")) {
					return url;
				}
			}
			return null;
		}

	}
}
