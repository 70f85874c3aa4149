/*
 * Wraps the remote user client with a result cache for playlist backup and restore, kept as one
 * process-wide instance. Callers must run init once before getInstance. Each restore method first
 * asks the cache under a key built from its arguments, falls back to the client on a miss, and
 * stores only non-empty results. A successful backup writes null under the user key, the backup-id
 * key and the title key, so the next restores for those go back to the client.
 */
package com.tortanor.music.service.manager;

import android.content.Context;

import com.tortanor.music.cache.BasicCacheManager;
import com.tortanor.music.cache.CacheManager;
import com.tortanor.music.model.BackupResult;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.service.WebServiceManager;
import com.tortanor.music.service.impl.UserService;
import com.tortanor.music.service.impl.UserServiceClient;

import java.util.List;

public class UserServiceManager extends WebServiceManager<UserServiceClient> implements UserService{
	
	/**
	 * Only the first call builds the client and cache; later calls return that same instance and
	 * ignore their context, key and secret.
	 */
	public static UserServiceManager init(Context context,String apiKey,String apiSecret) {
		if(sInstance==null) {
			UserServiceClient client = UserServiceClient.init(apiKey, apiSecret);
			sInstance = new UserServiceManager(context, new BasicCacheManager<Object>(), client);
		}
		return sInstance;
	}
	
	public static UserServiceManager getInstance() {
		if(sInstance==null) {
			// Thrown when init has not run yet, so every caller depends on some earlier init call.
			throw new IllegalArgumentException("Call init(Context context,String apiKey,String apiSecret) First");
		}
		return sInstance;
	}
	
	@Override
	public List<PlayList> restorePlayList(String userId) {
		int key = generateCacheKey(userId);
		@SuppressWarnings("unchecked")
		List<PlayList> result = (List<PlayList>) getCachedValue(key);
		if(result==null) {
			UserServiceClient client = getClient();
			result = client.restorePlayList(userId);
			// Null or empty lists are not cached, so a user with no playlists is queried again on
			// each call.
			if(result!=null && result.size()>0) {
				cacheValue(key, result);
			}
		}
		return result;
	}
	
	@Override
	public BackupResult backupPlayList(String userId, PlayList playList,
			List<Song> songList) {
		UserServiceClient client = getClient();
		BackupResult result = client.backupPlayList(userId, playList, songList);
		// The server now holds other songs, so restores must not answer from the older copy.
		if(result!=null && result.isSuccess()) {
			cacheValue(generateCacheKey(userId), null);
			// These keys are built from the user paired with the backup id and with the title, the
			// same argument pairs the two song restores use for their keys.
			cacheValue(generateCacheKey(userId, result.getBackupId()), null);
			cacheValue(generateCacheKey(userId, playList.getTitle()), null);
		}
		return result;
	}

	@Override
	public List<Song> restoreSongsFromPlayListById(String userId,
			Long playlistId) {
		int key = generateCacheKey(userId,playlistId);
		@SuppressWarnings("unchecked")
		List<Song> result = (List<Song>) getCachedValue(key);
		if(result==null) {
			UserServiceClient client = getClient();
			result = client.restoreSongsFromPlayListById(userId, playlistId);
			if(result!=null && result.size()>0) {
				cacheValue(key, result);
			}
		}
		return result;
	}

	@Override
	public List<Song> restoreSongsFromPlayListByTitle(String userId,
			String playlistTitle) {
		int key = generateCacheKey(userId,playlistTitle);
		@SuppressWarnings("unchecked")
		List<Song> result = (List<Song>) getCachedValue(key);
		if(result==null) {
			UserServiceClient client = getClient();
			result = client.restoreSongsFromPlayListByTitle(userId, playlistTitle);
			if(result!=null && result.size()>0) {
				cacheValue(key, result);
			}
		}
		return result;
	}

	/**
	 * Private so that instances come only through init.
	 */
	private UserServiceManager(Context base,
			CacheManager<Object> cacheManager, UserServiceClient client) {
		super(base, cacheManager, client);
	}
	
	private static UserServiceManager sInstance;
}
