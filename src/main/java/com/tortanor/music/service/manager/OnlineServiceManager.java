/*
 * Keeps one process-wide instance, built from the first context passed to init and the client
 * singleton from OnlineServiceClient.getInstance. Each OnlineService method passes its arguments
 * unchanged to that client and returns its result as is. Callers run init once, for example at
 * startup; after that, getInstance works from anywhere without a context.
 */
package com.tortanor.music.service.manager;

import android.content.Context;

import com.tortanor.music.cache.BasicCacheManager;
import com.tortanor.music.cache.CacheManager;
import com.tortanor.music.model.Keyword;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.Result;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.service.WebServiceManager;
import com.tortanor.music.service.impl.OnlineService;
import com.tortanor.music.service.impl.OnlineServiceClient;

import java.util.List;

/**
 * Hands each OnlineService call to the shared OnlineServiceClient. Nothing is cached, since the
 * answers change on the server.
 */
public class OnlineServiceManager extends WebServiceManager<OnlineServiceClient> implements OnlineService {

	/**
	 * Written only inside the synchronized init; getInstance reads it without taking the lock.
	 */
	private static OnlineServiceManager sInstance;

	/**
	 * Only the first call builds the instance.
	 */
	public static synchronized OnlineServiceManager init(Context context) {
		// Later calls ignore their context and return the first instance.
		if (sInstance == null) {
			sInstance = new OnlineServiceManager(context, new BasicCacheManager<Object>(),
					OnlineServiceClient.getInstance(context));
		}
		return sInstance;
	}

	/**
	 * Throws until init has been called at least once.
	 */
	public static OnlineServiceManager getInstance() {
		if (sInstance == null) {
			// Thrown while no init call has finished.
			throw new IllegalArgumentException("Call init(Context context) first");
		}
		return sInstance;
	}

	/**
	 * Private, so instances come only from init.
	 */
	private OnlineServiceManager(Context base, CacheManager<Object> cacheManager, OnlineServiceClient client) {
		super(base, cacheManager, client);
	}

	@Override
	public List<Keyword> getKeywords(String location, int count) {
		return getClient().getKeywords(location, count);
	}

	@Override
	public List<PlayList> getRecommendationPlayList(String location, int maxCount) {
		return getClient().getRecommendationPlayList(location, maxCount);
	}

	@Override
	public List<Song> getSongsByPlaylistId(long playlistId, int startIndex, int getSize) {
		return getClient().getSongsByPlaylistId(playlistId, startIndex, getSize);
	}

	@Override
	public Result recordKeyword(String keyword, String location, List<Song> searchResult) {
		return getClient().recordKeyword(keyword, location, searchResult);
	}

	@Override
	public List<PlayList> getPlaylistByCategory(PlayListCategory category, int maxCount, String location) {
		return getClient().getPlaylistByCategory(category, maxCount, location);
	}

	@Override
	public List<PlayList> getPlaylistByType(String type, int startIndex, int size, String location) {
		return getClient().getPlaylistByType(type, startIndex, size, location);
	}

	@Override
	public TopRecommendationList getTopRecommendationList(PlayListCategory category, String location, int songsSize) {
		return getClient().getTopRecommendationList(category, location, songsSize);
	}

	@Override
	public List<Song> searchKeyword(String key) {
		return getClient().searchKeyword(key);
	}

	@Override
	public Result uploadSongStatisticData(List<SongStatisticData> songStatisticDataList) {
		return getClient().uploadSongStatisticData(songStatisticDataList);
	}
}
