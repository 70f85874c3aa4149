/*
 * Searches an online catalogue page by page and turns each result block into a YoudaoMusic that
 * carries an id but no download link. search builds a UTF-8 query URL and fetches it through
 * HttpClient; parseHtml then walks MUSIC_PATTERN over the HTML and cleans each group with
 * formatHtml. The link is resolved later: retrieveLink fetches a second page for the id, takes the
 * first href of the row numbered 1 and caches it with setLink. search returns null when encoding
 * or the fetch fails, otherwise a possibly empty list.
 */
package com.tortanor.music.online;

import android.text.Html;
import android.text.TextUtils;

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

public class YouDaoMusicProvider implements IMusicProvider {
	private static final String TAG = YouDaoMusicProvider.class.getSimpleName();

	private static final int PAGE_SIZE = 20;

	private static final String DEFAULT_ENCODING = "utf-8";

	private static final String YOUDAO_SEARCH_URL_TEMP = "http://mp3.youdao.com/search?q=%s&start=%d&ue=utf8&keyfrom=music.page%d"
			+ "&t=mp3&len=20";
	private static final String DOWNLOAD_URL_TEMP = "http://mp3.youdao.com/samesong?d=%s";

	/**
	 * Group 1 is the quoted second argument of openDetailUrl and becomes the song id; group 2 is
	 * the anchor text used as the title, and group 4 is the album.
	 */
	private static final String PATTERN_TEMP = "<!--title start--><a href=\"javascript:void\\(null\\)\" onclick='openDetailUrl\\([^,]*?, \""
			+ "([\\s\\S]*?)\"[\\s\\S]*?>([\\s\\S]*?)</a><!--title end-->[\\s\\S]*?<!--artist start-->([\\s\\S]*?)<!--artist end-->" // group 3 is artist
			+ "[\\s\\S]*?<!--album start-->([\\s\\S]*?)<!--album end-->";

	private static final Pattern DOWNLOAD_PATTERN = Pattern
			.compile("<td nowrap>1</td>[\\s\\S]*?<a target=\"_blank\" href=\"([^\"]*?)\">");

	private static final Pattern MUSIC_PATTERN = Pattern.compile(PATTERN_TEMP);

	public static class YoudaoMusic extends Song {
		private String mId;

		public String getYoudaoId() {
			return mId;
		}

		public void setYoudaoId(String id) {
			this.mId = id;
		}

		/**
		 * The lookup runs only while the link is empty. If the fetch returns null, nothing is
		 * cached and the empty link is returned. A page without a match caches null, so the next
		 * call fetches again.
		 */
		@Override
		public String retrieveLink() {
			String dlink = getLink();
			if (TextUtils.isEmpty(dlink)) {
				String dUrl = String.format(DOWNLOAD_URL_TEMP, mId);
				String html = HttpClient.getUrlAsString(dUrl);
				if (html != null) {
					// This calls YoudaoMusic's own parseHtml, which reads one link, not the outer
					// search parser.
					dlink = parseHtml(html);
					setLink(dlink);
				}
			}
			Log.d(TAG, "retrieveLink" + dlink);
			return dlink;
		}

		private String parseHtml(String html) {
			Matcher m = DOWNLOAD_PATTERN.matcher(html);
			if (m.find()) {
				return m.group(1);
			} else {
				return null;
			}
		}

	};

	@Override
	public List<Song> search(String key) {
		Log.d(TAG, "search songs ...");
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

		Matcher m = MUSIC_PATTERN.matcher(html);
		while (m.find()) {
			YoudaoMusic mmMusic = new YoudaoMusic();
			mmMusic.setYoudaoId(formatHtml(m.group(1)));
			mmMusic.setTitle(formatHtml(m.group(2)));
			mmMusic.setArtist(formatHtml(m.group(3)));
			mmMusic.setAlbum(formatHtml(m.group(4)));
			
			mmMusic.setSearchSource(SearchSource.Youdao);
			mmMusic.setSongsType(Song.SONGS_TYPE_ONLINE);

			 Log.v(TAG, "Youdao::id" + mmMusic.getYoudaoId() + ",title:" +
			 mmMusic.getTitle() +
			 ",artist:" + mmMusic.getArtist() + ",album:" + mmMusic.getAlbum());

			songs.add(mmMusic);
		}
		return songs;
	}

	/**
	 * A missing group becomes "" rather than null. "&nbsp;" is removed before fromHtml so it never
	 * turns into a non-breaking space. fromHtml then drops tags and decodes entities.
	 */
	private String formatHtml(String string) {
		if (string == null) {
			return "";
		}
		return Html.fromHtml(string.trim().replaceAll("&nbsp;", "")).toString();
	}

	private String buildSearchUrl(String key, int index) {
		try {
			String searchKey = URLEncoder.encode(key, DEFAULT_ENCODING);
			// The start offset counts results: index 3 gives start (3-1)*20 = 40 and keyfrom
			// music.page3.
			return String.format(YOUDAO_SEARCH_URL_TEMP, searchKey,
					(index - 1) * PAGE_SIZE, index);
		} catch (UnsupportedEncodingException e) {
			Log.e(null, "Can not encode " + key);
			return null;
		}
	}
}
