/*
 * Stand-in for the playlist backup service of the music server (music.tortanor.example/a/, the
 * rest of that host is MusicServer's): keeps each user's backed-up playlists with their songs, one
 * backup per title, and answers restores by backup id and by title. A user that the account
 * stand-in doesn't know gets ResultCode 8010.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistBackupServer implements HttpHandler {
	public static final String ROUTE = "music.tortanor.example/a/";

	private final AccountServer mAccounts;
	/** Each backup: {Id, UserId, Title, BackupDate, SongsCount, Songs}. */
	private final List<JSONObject> mBackups = new ArrayList<JSONObject>();

	public PlaylistBackupServer(AccountServer accounts) {
		mAccounts = accounts;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String path = exchange.getRequestURI().getPath();
		String user = query.get("userid");
		String playlist = query.get("playlist");
		Object answer;
		try {
			if (!mAccounts.hasUser(user)) {
				answer = new JSONObject().put("Result", false).put("ResultCode", 8010);
			} else if (path.equals("/a/playlist/backup")) {
				JSONObject backup = find(user, "Title", playlist);
				if (backup == null) {
					backup = new JSONObject().put("Id", mBackups.size() + 1).put("UserId", user).put("Title", playlist);
					mBackups.add(backup);
				}
				JSONArray songs = new JSONArray(new String(StubServer.body(exchange), "UTF-8"));
				backup.put("Songs", songs).put("SongsCount", songs.length()).put("BackupDate", System.currentTimeMillis());
				answer = new JSONObject().put("BackupId", backup.getLong("Id")).put("Result", true).put("ResultCode", 200);
			} else if (path.equals("/a/playlist/restore")) {
				JSONArray list = new JSONArray();
				for (JSONObject backup : mBackups) {
					if (backup.getString("UserId").equals(user)) {
						list.put(new JSONObject(backup, new String[] { "Id", "Title", "SongsCount", "BackupDate" }));
					}
				}
				answer = list;
			} else {
				JSONObject backup = find(user, path.endsWith("/playlistId") ? "Id" : "Title", playlist);
				answer = backup == null ? new JSONArray() : backup.getJSONArray("Songs");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		StubServer.send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
	}

	private JSONObject find(String user, String key, String value) {
		for (JSONObject backup : mBackups) {
			if (backup.optString("UserId").equals(user) && backup.optString(key).equals(value)) {
				return backup;
			}
		}
		return null;
	}
}
