/*
 * Finds an album cover image URL for a song by running a Douban music search and scraping the
 * result page. A song becomes a keyword, which is URL-encoded into the search address. The page is
 * fetched over HTTP and the first small cover image that matches `_doubanCoverPattern` is turned
 * into its large form. Each step passes null forward when it fails, so a miss at any point ends as
 * a null address.
 */
package com.tortanor.music.online;

import com.tortanor.music.model.Song;
import com.tortanor.music.service.HttpClient;
import com.tortanor.music.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DouBanAlbumImage {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final String TAG = DouBanAlbumImage.class.getSimpleName();

    /**
     * Group 1 captures an http address on a douban.com host whose path is /spic/s followed by
     * digits and .jpg.
     */
    private static final Pattern _doubanCoverPattern = Pattern
            .compile("<img src=\"(http://.*?\\.douban\\.com/spic/s\\d+\\.jpg)\"");

    private static final String _doubanSearchApi = "http://www.douban.com/subject_search?search_text=%s&cat=1003";

    /**
     * Returns null when the song is null. It also returns null when artist, title and album are
     * all null or blank, because the keyword is then empty and no request is made.
     */
    public String getCoverAddrFromDouban(Song song) {
        String coverAddr = null;
        if (song != null) {
            String keyword = getKeyword(song);
            if (keyword.length() > 0) {
                coverAddr = getCoverAddrFromDouban(keyword);
            }

        }
        return coverAddr;
    }

    /**
     * Makes a blocking HTTP request. A failure in encoding, fetching or matching comes back as
     * null.
     */
    public String getCoverAddrFromDouban(String keyword) {

        String url = buildSearchUrl(keyword);
        Log.d(TAG, "buildSearchUrl cover url : " + url);
        String coverAddr = null;
        if (url != null) {
            String html = HttpClient.getUrlAsString(url);
            if (html != null) {
                coverAddr = parseHtml(html);
            }
        }
        return coverAddr;
    }

    /**
     * Builds "artist title", or "artist album" when the title is blank. Each part is trimmed, and
     * a space goes in only between two non-empty parts. Example: artist " A ", title "", album "B"
     * gives "A B". The result is null only for a null song.
     */
    private String getKeyword(Song song) {
        String keyword = null;
        if (song != null) {
            String artist = song.getArtist();
            String title = song.getTitle();
            String album = song.getAlbum();
            StringBuilder sb = new StringBuilder();
            if (artist != null) {
                artist = artist.trim();
                if (artist.length() > 0) {
                    sb.append(artist);
                }
            }
            if (title != null && title.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(title.trim());
            } else if (album != null && album.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(album.trim());
            }
            keyword = sb.toString().trim();
            Log.d(TAG, "search cover keyword : " + keyword);
        }
        return keyword;
    }

    /**
     * Returns null when UTF-8 encoding is reported unsupported. URLEncoder turns spaces into '+',
     * so "A B" becomes search_text=A+B.
     */
    private String buildSearchUrl(String keyword) {
        String url = null;
        try {
            String encodeStr = URLEncoder.encode(keyword, DEFAULT_ENCODING);
            url = String.format(_doubanSearchApi, encodeStr);
        } catch (UnsupportedEncodingException e) {
            System.out.println("Can not encode " + keyword);
        }
        return url;
    }

    /**
     * Returns null for null, empty or non-matching HTML. Only the first match is used, and
     * replaceFirst rewrites just the first "spic" in that address.
     */
    private String parseHtml(String html) {
        String coverAddr = null;
        if (html != null && html.length() > 0) {
            Matcher matcher = _doubanCoverPattern.matcher(html);
            if (matcher.find()) {
                coverAddr = matcher.group(1);
                // use the large cover instead of the small one
                coverAddr = coverAddr.replaceFirst("spic", "lpic");
            }
        }
        Log.d(TAG, "search complete cover url : " + coverAddr);
        return coverAddr;
    }

}
