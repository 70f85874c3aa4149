/*
 * Declares the remote music operations: reading keywords, recommended, categorised or typed
 * playlists, a playlist's songs and search results, and posting a searched keyword with its
 * results or song statistics. Lists are limited either by a count or by a start index and size,
 * and most calls take a user id.
 */
package com.tortanor.music.service.impl;

import com.tortanor.music.model.Keyword;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.Result;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.TopRecommendationList;

import java.util.List;

public interface OnlineService {
	List<Keyword> getKeywords(String userId, int count);
	List<PlayList> getRecommendationPlayList(String userId, int maxCount);
	List<Song> getSongsByPlaylistId(long playlistId, int startIndex, int getSize);
	Result recordKeyword(String keyword, String userId, List<Song> searchResult);
	List<PlayList> getPlaylistByCategory(PlayListCategory category, int maxCount, String userId);
	List<PlayList> getPlaylistByType(String type, int startIndex, int size, String userId);
	TopRecommendationList getTopRecommendationList(PlayListCategory category, String userId, int songsSize);
	List<Song> searchKeyword(String key);
	Result uploadSongStatisticData(List<SongStatisticData> songStatisticDataList);
}
