/*
 * Every URL starts from the base builder, adds the a and playlist segments, then the call's own
 * segments, then the userid and apikey queries; extra queries come after those. Restore calls GET
 * a JSON array and hand it to OnlineServiceClient's parsers. A backup POSTs the songs as a JSON
 * array and turns the answer object into a BackupResult.
 */
package com.tortanor.music.service.impl;

import android.text.TextUtils;

import com.tortanor.music.model.BackupResult;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.TortanorWebServiceClient;
import com.tortanor.music.service.WebServiceUrlBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs up a user's playlists on the music server and restores them:
 * POST a/playlist/backup?userid=&apikey=&playlist=<title> with the songs as a JSON array, answered
 * by {BackupId, Result, ResultCode}; GET a/playlist/restore for the playlists; GET
 * a/playlist/restore/playlistId or /playlistTitle with playlist=<id or title> for one playlist's
 * songs.
 */
public class UserServiceClient extends TortanorWebServiceClient implements UserService {

	/**
	 * Sent as the apikey query on every request.
	 */
	private final String mApiKey;

	private UserServiceClient(String apiKey) {
		mApiKey = apiKey;
	}

	/**
	 * Builds a new client on each call.
	 */
	public static UserServiceClient init(String apiKey, String apiSecret) {
		return new UserServiceClient(apiKey);
	}

	/**
	 * Path segments are added first, then the user id and key, so any query a caller adds
	 * afterwards comes third.
	 */
	private WebServiceUrlBuilder newUserUrlBuilder(String userId, String... paths) {
		WebServiceUrlBuilder urlBuilder = newUrlBuilder();
		urlBuilder.appendPath(UrlSegment.Path.A);
		urlBuilder.appendPath(UrlSegment.Path.PLAYLIST);
		for (String path : paths) {
			urlBuilder.appendPath(path);
		}
		urlBuilder.addQuery(UrlSegment.Query.USER_ID, userId);
		urlBuilder.addQuery(UrlSegment.Query.API_KEY, mApiKey);
		return urlBuilder;
	}

	@Override
	public List<PlayList> restorePlayList(String userId) {
		String url = newUserUrlBuilder(userId, UrlSegment.Path.RESTORE).build();
		// getUrlAsJSONArray gives null on any failure or when the answer is not an array, and that
		// null is passed to parsePlayList as is.
		return OnlineServiceClient.parsePlayList(getUrlAsJSONArray(url));
	}

	/**
	 * Null when the server can't be reached or answers no JSON object.
	 */
	@Override
	public BackupResult backupPlayList(String userId, PlayList playList, List<Song> songList) {
		WebServiceUrlBuilder urlBuilder = newUserUrlBuilder(userId, UrlSegment.Path.BACKUP);
		// The playlist title goes in the query, and the songs go in the request body.
		urlBuilder.addQuery(UrlSegment.Query.PLAYLIST, playList.getTitle());

		JSONArray songs = new JSONArray();
		for (Song song : songList) {
			songs.put(serializeSongObject(song));
		}
		String answer = postContentWithResult(urlBuilder.build(), songs);
		// An empty or null answer, including one from a failed request, gives null.
		if (TextUtils.isEmpty(answer)) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(answer);
			BackupResult result = new BackupResult();
			// Missing fields fall back to success true and code 200, so an empty {} reads as a
			// success with backup id 0.
			result.setSuccess(object.optBoolean(JsonKey.BackupResult.RESULT, true));
			result.setResultCode(object.optInt(JsonKey.BackupResult.RESULT_CODE, 200));
			result.setBackupId(object.optLong(JsonKey.BackupResult.BACKUP_ID));
			return result;
		} catch (JSONException e) {
			// An answer that is not a JSON object gives null.
			return null;
		}
	}

	@Override
	public List<Song> restoreSongsFromPlayListById(String userId, Long playlistId) {
		// String.valueOf turns a null id into the text null.
		return restoreSongs(userId, UrlSegment.Path.PLAYLIST_ID, String.valueOf(playlistId));
	}

	@Override
	public List<Song> restoreSongsFromPlayListByTitle(String userId, String playlistTitle) {
		return restoreSongs(userId, UrlSegment.Path.PLAYLIST_TITLE, playlistTitle);
	}

	private List<Song> restoreSongs(String userId, String by, String playlist) {
		// Builds the path a/playlist/restore/<by>, with the playlist query placed after userid and
		// apikey.
		WebServiceUrlBuilder urlBuilder = newUserUrlBuilder(userId, UrlSegment.Path.RESTORE, by);
		urlBuilder.addQuery(UrlSegment.Query.PLAYLIST, playlist);
		return OnlineServiceClient.parseSongList(getUrlAsJSONArray(urlBuilder.build()));
	}

	/**
	 * The fields that OnlineServiceClient.parseSongObject reads back.
	 */
	private static JSONObject serializeSongObject(Song song) {
		JSONObject object = new JSONObject();
		// JSONObject.put removes the key when the value is null, so a song with missing fields
		// sends fewer keys.
		try {
			object.put(JsonKey.Song.ID, song.getId());
			object.put(JsonKey.Song.TITLE, song.getTitle());
			object.put(JsonKey.Song.ARTIST, song.getArtist());
			object.put(JsonKey.Song.ALBUM, song.getAlbum());
			object.put(JsonKey.Song.COVER, song.getCoverLink());
			object.put(JsonKey.Song.LINK, song.getLink());
			object.put(JsonKey.Song.LRC_LINK, song.getLrcLink());
			object.put(JsonKey.Song.LAST_MODIFY, song.getLastmodify());
			object.put(JsonKey.Song.TAGS, song.getTags());
			object.put(JsonKey.Song.MIME_TYPE, song.getMimeType());
			object.put(JsonKey.Song.LAST_PLAY_DATE, song.getLastPlayDate());
			object.put(JsonKey.Song.PLAY_COUNT, song.getPlayCount());
			object.put(JsonKey.Song.LRC_PATH, song.getLrcPath());
			object.put(JsonKey.Song.FILE_PATH, song.getFilePath());
		} catch (JSONException e) {
			// If a put fails, the object keeps only the fields put before it.
			e.printStackTrace();
		}
		return object;
	}
}
