/*
 * Searches Sogou's lyric site and downloads lyric text. A keyword is built from the title and then
 * the artist, and encoded as GB2312 into a search URL. `LYRIC_PATTERN` scrapes the page: its four
 * groups are song, singer, album and a relative link. The link is made absolute and passed into
 * `LyricItem`. `setLrcTextByLrcLink` then fetches whatever `getLrcUrl` returns and stores it as
 * plain text. `searchOneLyric` keeps only the first match, while `search` collects every match on
 * a page and fetches the text for each one.
 */
package com.tortanor.music.online;

import android.text.Html;

import com.tortanor.music.model.LyricItem;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.HttpClient;
import com.tortanor.music.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SogouMusicLyricProvider {
	private static final String TAG = SogouMusicLyricProvider.class.getSimpleName();

	/**
	 * Sets only the initial capacity of the results list; it does not cap how many matches are
	 * kept.
	 */
	private static final int RESULT_COUNT = 5;

	private static final String DOWNLOAD_URL_TEMP = "http://mp3.sogou.com/%s";

	public static final String DEFAULT_ENCODING = "GB2312";

	private static final Pattern LYRIC_PATTERN = Pattern
			.compile("lyric_song\">([^<]*)</a>[\\s\\S]*?lyric_singer\">([^<]*)</a>[\\s\\S]*?lyric_album\">([^<]*)</a>[\\s\\S]*?uigs=\"lyric_search_mp3[\\s\\S]*?<a href=\"([^\\\"]*)\"");

	private static final String SEARCH_URL_TEMP = "http://mp3.sogou.com/lyric.so?query=%s&page=%d";

	/**
	 * Returns null when no item matched or its text could not be fetched. An empty string is
	 * logged as a failure but still returned.
	 */
	public String searchOneLyricString(Song song) {
		String lrc = null;
		LyricItem oneLyric = searchOneLyric(song);

		if (oneLyric != null) {
			lrc = oneLyric.getLrcText();
		}

		if (lrc != null && lrc.length() > 0) {
			Log.d(TAG, "search network lyric succees");
		} else {
			Log.d(TAG, "search network lyric failed");
		}
		return lrc;
	}

	/**
	 * A keyword that is empty after trimming gives null without any request; in that case both log
	 * lines are written.
	 */
	public LyricItem searchOneLyric(Song song) {
		if (song != null) {
			String keyword = getKeyword(song);
			if (keyword.length() > 0) {
				return searchOneLyric(keyword);
			}
			Log.v(TAG, "build search lyric keyword is null,can't search");
		}
		Log.v(TAG, "song is null,can't search");
		return null;
	}

	/**
	 * Always asks for page 1 and keeps only the first match. That costs two HTTP requests: the
	 * search page and that item's link.
	 */
	public LyricItem searchOneLyric(String keyword) {
		LyricItem oneLyric = null;
		String url = buildSearchUrl(keyword, 1);
		Log.d(TAG, "buildSearchUrl:" + url);
		if (url != null) {
			String html = HttpClient.getUrlAsString(url);
			if (html != null) {
				oneLyric = getOneLyric(html);
			}
		}
		return oneLyric;
	}

	private LyricItem getOneLyric(String html) {
		Matcher matcher = LYRIC_PATTERN.matcher(html);
		LyricItem oneLyric = null;
		if (matcher.find()) {
			oneLyric = new LyricItem(matcher.group(1), matcher.group(2), matcher.group(3), buildDownloadUrl(matcher.group(4)));
			setLrcTextByLrcLink(oneLyric);
		}
		return oneLyric;
	}

	public List<LyricItem> search(String keyword) {
		return search(keyword, 1);
	}

	/**
	 * Any exception, including one from the per-item text fetches, is swallowed and gives null.
	 * Null also means the page fetch failed, while an empty list means the page had no matches.
	 */
	public List<LyricItem> search(String keyword, int page) {
		List<LyricItem> results = null;
		try {
			String url = buildSearchUrl(keyword, page);
			if (url != null) {
				String html = HttpClient.getUrlAsString(url);
				if (html != null) {
					results = parseHtml(html);
				}
			}
		} catch (Exception e) {

		}
		return results;
	}

	private String buildSearchUrl(String keyword, int page) {
		String url = null;
		try {
			String encodeStr = URLEncoder.encode(keyword, DEFAULT_ENCODING);
			url = String.format(SEARCH_URL_TEMP, encodeStr, page);
		} catch (UnsupportedEncodingException e) {
		}
		return url;
	}

	/**
	 * Collects matches in page order, then fetches text for each in turn, so n matches cost n more
	 * requests.
	 */
	private List<LyricItem> parseHtml(String html) throws UnsupportedEncodingException {
		List<LyricItem> results = new ArrayList<LyricItem>(RESULT_COUNT);
		if (html != null && html.length() > 0) {
			Matcher matcher = LYRIC_PATTERN.matcher(html);
			while (matcher.find()) {
				results.add(new LyricItem(matcher.group(1), matcher.group(2), matcher.group(3), buildDownloadUrl(matcher.group(4))));
			}

		}
		getLrcText(results);
		return results;
	}

	private void getLrcText(List<LyricItem> lyrics) {
		if (lyrics != null && lyrics.size() > 0) {
			int size = lyrics.size();
			for (int i = 0; i < size; i++) {
				LyricItem oneLyric = lyrics.get(i);
				setLrcTextByLrcLink(oneLyric);
			}
		}
	}

	private String buildDownloadUrl(String url) {
		return String.format(DOWNLOAD_URL_TEMP, url);
	}

	/**
	 * Leaves the text unset when the link is empty or the fetch returns null. Html.fromHtml
	 * decodes entities and drops tags, giving plain text.
	 */
	private void setLrcTextByLrcLink(LyricItem oneLyric) {
		String lrcLink = oneLyric.getLrcUrl();
		if (lrcLink != null && lrcLink.length() > 0) {
			String lrcText = HttpClient.getUrlAsString(lrcLink);
			if (lrcText != null) {
				lrcText = Html.fromHtml(lrcText).toString();
				oneLyric.setLrcText(lrcText);
			}
		}
	}

	/**
	 * Orders title before artist, the reverse of the cover keyword, and skips blank parts.
	 * Example: title "T", artist " A " gives "T A". The song must be non-null.
	 */
	private String getKeyword(Song song) {
		String title = song.getTitle();
		String artist = song.getArtist();
		StringBuilder sb = new StringBuilder();
		if (title != null) {
			title = title.trim();
			if (title.length() > 0) {
				sb.append(title);
			}
		}
		if (artist != null && artist.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(artist.trim());
		}
		return sb.toString();
	}
}
