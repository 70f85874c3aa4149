/*
 * Talks to the music web service. Each method builds a URL by appending path segments and query
 * values to a fresh builder from the base client, then fetches or posts JSON. The response is
 * turned into model objects by static parse helpers, and request bodies are built by private
 * serializers. Fetches return null when the response array or object is missing, except search,
 * which returns an empty list. Posts send a JSON array body and read back a result object whose
 * missing fields default to success with code 200.
 */
package com.tortanor.music.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.tortanor.music.model.Keyword;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.PlayListType;
import com.tortanor.music.model.Result;
import com.tortanor.music.model.SearchSource;
import com.tortanor.music.model.Song;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.service.TortanorWebServiceClient;
import com.tortanor.music.service.WebServiceUrlBuilder;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineServiceClient extends TortanorWebServiceClient implements OnlineService {

	private final static String TAG = OnlineServiceClient.class.getSimpleName();
	
	protected static final int DEFAULT_RECOMMENDATION_COUNT = 5;
	private static OnlineServiceClient sInstance = null;
	

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static OnlineServiceClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new OnlineServiceClient();
		}

		return sInstance;
	}
	

	/**
	 * Asks the topSongs playlist endpoint for the Recommendation type, with the user id as
	 * location and count as the limit. A missing response array yields null rather than an empty
	 * list.
	 */
	@Override
	public List<PlayList> getRecommendationPlayList(String userId, int count) {
		List<PlayList> recommendationPlayList;
		
		WebServiceUrlBuilder urlBuider = newUrlBuilder();
		urlBuider.appendPath(UrlSegment.Path.M);
		urlBuider.appendPath(UrlSegment.Path.TOPSONGS);
		urlBuider.appendPath(UrlSegment.Path.PLAYLIST);
		urlBuider.addQuery(UrlSegment.Query.TYPE, "Recommendation");
		urlBuider.addQuery(UrlSegment.Query.LOCATION, userId);
		urlBuider.addQuery(UrlSegment.Query.COUNT, count);
		
		String url = urlBuider.build();
		JSONArray recommendationList = getUrlAsJSONArray(url);
		recommendationPlayList = parsePlayList(recommendationList);
		
		return recommendationPlayList;
	}

	/**
	 * Entries keep the server's order. A missing array makes parseKeywordList return null.
	 */
	@Override
	public List<Keyword> getKeywords(String userId, int count) {
		List<Keyword> keywordList;

		WebServiceUrlBuilder urlBuilder = newUrlBuilder();
		urlBuilder.appendPath(UrlSegment.Path.M);
		urlBuilder.appendPath(UrlSegment.Path.KEYWORD);
		urlBuilder.appendPath(UrlSegment.Path.GET);

		urlBuilder.addQuery(UrlSegment.Query.COUNT, count);
		urlBuilder.addQuery(UrlSegment.Query.LOCATION, userId);
		String url = urlBuilder.build();

		Log.d("Getting keywords", url);
		JSONArray topSongsCategoryList = getUrlAsJSONArray(url);
		
		keywordList = parseKeywordList(topSongsCategoryList);

		return keywordList;
	}
	
	/**
	 * Posts the search results for a keyword as a JSON array body. Null is returned when the reply
	 * is empty. Any non-empty reply is parsed, and one that is not JSON yields a default Result.
	 */
	@Override
	public Result recordKeyword(String keyword, String userId, List<Song> searchResult) {
		Result result = null;
		
		WebServiceUrlBuilder urlBuilder = newUrlBuilder();
		urlBuilder.appendPath(UrlSegment.Path.M);
		urlBuilder.appendPath(UrlSegment.Path.KEYWORD);
		urlBuilder.appendPath(UrlSegment.Path.RECORD);
		
		urlBuilder.addQuery(UrlSegment.Query.KEYWORD, keyword);
		urlBuilder.addQuery(UrlSegment.Query.LOCATION, userId);
		
		String url = urlBuilder.build();
		
		Log.d("Recording keyword", url);
		
		String postResult = postContentWithResult(url, serializeSearchResultList(searchResult));
		if(!TextUtils.isEmpty(postResult)) {
			result = parseResultString(postResult);
		}
		
		return result;
	}

	/**
	 * Null songs are left out, because serializeSearchResultObject returns null for them, so the
	 * array can be shorter than the list. A null list gives an empty array.
	 */
	private JSONArray serializeSearchResultList(List<Song> songList) {
		JSONArray songsArray = new JSONArray();

		if (songList != null) {
			int size = songList.size();
			for (int i = 0; i < size; ++i) {
				Song current = songList.get(i);
				JSONObject object = serializeSearchResultObject(current);
				if (object != null) {
					songsArray.put(object);
				}
			}
		}

		return songsArray;
	}

	/**
	 * Writes the fields that parseSearchResult reads back, under the same keys. In org.json a null
	 * value removes its key, so absent fields are simply missing. If put throws, the object
	 * holding the fields written so far is still returned.
	 */
	private JSONObject serializeSearchResultObject(Song song) {
		JSONObject songJsonObject = null;
		
		if(song != null) {
			songJsonObject = new JSONObject();
			
			try {
				songJsonObject.put(JsonKey.Song.TITLE, song.getTitle());
				songJsonObject.put(JsonKey.Song.ARTIST, song.getArtist());
				songJsonObject.put(JsonKey.Song.ALBUM, song.getAlbum());
				songJsonObject.put(JsonKey.Song.COVER, song.getCoverLink());
				songJsonObject.put(JsonKey.Song.LINK, song.getLink());
				songJsonObject.put(JsonKey.Song.LRC_LINK, song.getLrcLink());
				
				// Sent by enum constant name so that SearchSource.valueOf can restore it from a
				// search reply.
				SearchSource searchSource = song.getSearchSource();
				if(searchSource != null) {
					songJsonObject.put(JsonKey.Song.SEARCH_SOURCE, song.getSearchSource().name());
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return songJsonObject;
	}
	
	
	/**
	 * Requests one window of a playlist's songs; for example, startIndex 20 with getSize 10 asks
	 * for ten songs starting at index 20. Each parsed song is marked online, and a missing array
	 * gives null.
	 */
	@Override
	public List<Song> getSongsByPlaylistId(long playlistId, int startIndex, int getSize) {
		List<Song> songs = null;
		
		WebServiceUrlBuilder urlBuilder = newUrlBuilder();
		urlBuilder.appendPath(UrlSegment.Path.M);
		urlBuilder.appendPath(UrlSegment.Path.SONGLIST);
		
		urlBuilder.addQuery(UrlSegment.Query.PLAYLIST_ID, playlistId);
		urlBuilder.addQuery(UrlSegment.Query.START_INDEX, startIndex);
		urlBuilder.addQuery(UrlSegment.Query.SIZE, getSize);
		
		String url = urlBuilder.build();
		
		JSONArray songJsonArray = getUrlAsJSONArray(url);
		if(songJsonArray != null){
			Log.d(TAG, "songs json=" + songJsonArray.toString());
		}else{
			Log.d(TAG, "songs json= null");
		}
		
		songs = parseSongList(songJsonArray);

		return songs;
	}
	

	/**
	 * Keeps one entry per array element. For a non-object element, optJSONObject returns null and
	 * parsePlayListObject yields a blank PlayList that is still added, so positions line up with
	 * the response.
	 */
	protected static List<PlayList> parsePlayList(
			JSONArray playListArray) {
		List<PlayList> playListList = null;

		if (playListArray != null) {
			playListList = new ArrayList<PlayList>();
			int length = playListArray.length();
			for (int i = 0; i < length; ++i) {
				JSONObject playListObject = playListArray.optJSONObject(i);
				PlayList playList = parsePlayListObject(playListObject);
				playListList.add(playList);
			}
		}

		return playListList;
	}
	
	/**
	 * The Id key fills the backup id, Cover fills the cover link and Link fills the songs link.
	 * Missing numbers read as 0, and a missing category reaches valueOfIgnoreCase as an empty
	 * string.
	 */
	protected static PlayList parsePlayListObject(JSONObject jsonObject) {
		PlayList playList = new PlayList();

		if (jsonObject != null) {
			playList.setBackupId(jsonObject.optLong(JsonKey.PlayList.ID));
			playList.setTitle(StringUtil.optString(jsonObject,
					JsonKey.PlayList.TITLE));
			playList.setDescription(StringUtil.optString(jsonObject, JsonKey.PlayList.DESCRIPTION));
			playList.setCoverLink(StringUtil.optString(jsonObject, JsonKey.PlayList.COVER));
			playList.setSongsLink(StringUtil.optString(jsonObject, JsonKey.PlayList.LINK));
			playList.setLastModify(jsonObject.optLong(JsonKey.PlayList.LAST_MODIFY));
			playList.setType(jsonObject.optString(JsonKey.PlayList.TYPE));
			playList.setCategory(PlayListCategory.valueOfIgnoreCase(jsonObject.optString(JsonKey.PlayList.CATEGORY)));
		}

		return playList;
	}
	
	/**
	 * SearchCount is stored as the search time. Missing fields read as an empty keyword and 0.
	 */
	protected static Keyword parseKeywordObject(JSONObject jsonObject) {
		Keyword keyword = new Keyword();

		if (jsonObject != null) {
			keyword.setKeyword(jsonObject.optString(JsonKey.Keyword.KEYWORD));
			keyword.setLastSearchDate(jsonObject.optLong(JsonKey.Keyword.LAST_SEARCH_DATE));
			keyword.setSearchTime(jsonObject.optLong(JsonKey.Keyword.SEARCH_COUNT));
		}

		return keyword;
	}


	/**
	 * As in parsePlayList, a non-object element becomes an empty Keyword instead of being dropped.
	 */
	protected static List<Keyword> parseKeywordList(
			JSONArray jsonArray) {
		List<Keyword> keywordList = null;

		if (jsonArray != null) {
			keywordList = new ArrayList<Keyword>();
			int length = jsonArray.length();
			for (int i = 0; i < length; ++i) {
				JSONObject resultObject = jsonArray.optJSONObject(i);
				Keyword keyword = parseKeywordObject(resultObject);
				keywordList.add(keyword);
			}
		}

		return keywordList;
	}
	
	
	/**
	 * Defaults favour success: an empty object {} parses as success true with code 200.
	 */
	protected static Result parseResultObject(JSONObject jsonObject) {
		Result result = new Result();

		if (jsonObject != null) {
			result.setSuccess(jsonObject.optBoolean(JsonKey.Result.RESULT, true));
			result.setResultCode(jsonObject.optInt(JsonKey.Result.RESULT_CODE, 200));
		}

		return result;
	}
	
	/**
	 * Empty input, or text that is not valid JSON, leaves the freshly made Result to be returned,
	 * so this never returns null.
	 */
	protected static Result parseResultString(String resultString) {
		Result result = new Result();
		
		if(!TextUtils.isEmpty(resultString)) {
			try {
				JSONObject resultObject = new JSONObject(resultString);
				result = parseResultObject(resultObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Missing text fields become empty strings and missing numbers 0. A null object gives a blank
	 * Song with no songs type set.
	 */
	protected static Song parseSongObject(JSONObject jsonObject) {
		Song song = new Song();

		if (jsonObject != null) {
			song.setId(jsonObject.optLong(JsonKey.Song.ID));
			song.setTitle(jsonObject.optString(JsonKey.Song.TITLE));
			song.setArtist(jsonObject.optString(JsonKey.Song.ARTIST));
			song.setAlbum(jsonObject.optString(JsonKey.Song.ALBUM));
			song.setCoverLink(jsonObject.optString(JsonKey.Song.COVER));
			song.setLink(jsonObject.optString(JsonKey.Song.LINK));
			song.setLrcLink(jsonObject.optString(JsonKey.Song.LRC_LINK));
			song.setLastmodify(jsonObject.optLong(JsonKey.Song.LAST_MODIFY));
			song.setTags(jsonObject.optString(JsonKey.Song.TAGS));
			song.setMimeType(jsonObject.optString(JsonKey.Song.MIME_TYPE));
			song.setLastPlayDate(jsonObject.optLong(JsonKey.Song.LAST_PLAY_DATE));
			song.setPlayCount(jsonObject.optInt(JsonKey.Song.PLAY_COUNT));
			song.setLrcPath(jsonObject.optString(JsonKey.Song.LRC_PATH));
			song.setFilePath(jsonObject.optString(JsonKey.Song.FILE_PATH));
			// songs parsed from the web service are marked as online songs
			song.setSongsType(Song.SONGS_TYPE_ONLINE);
		}

		return song;
	}

	

	/**
	 * A null array gives null. A non-object element gives a blank Song in its place, so the count
	 * equals the array length.
	 */
	protected static List<Song> parseSongList(
			JSONArray jsonArray) {
		List<Song> songList = null;

		if (jsonArray != null) {
			songList = new ArrayList<Song>();
			int length = jsonArray.length();
			for (int i = 0; i < length; ++i) {
				JSONObject songObject = jsonArray.optJSONObject(i);
				Song song = parseSongObject(songObject);
				songList.add(song);
			}
		}

		return songList;
	}
	

	/**
	 * A null or empty keyword skips the request and returns an empty list. A missing response
	 * array also gives an empty list, never null.
	 */
	@Override
	public List<Song> searchKeyword(String keyword) {
		List<Song> searchResult = new ArrayList<Song>();
		
		if(!TextUtils.isEmpty(keyword)) {
			WebServiceUrlBuilder urlBuilder = newUrlBuilder();
			urlBuilder.appendPath(UrlSegment.Path.M);
			urlBuilder.appendPath(UrlSegment.Path.KEYWORD);
			urlBuilder.appendPath(UrlSegment.Path.SEARCH);

			urlBuilder.addQuery(UrlSegment.Query.KEYWORD, keyword);
			
			String url = urlBuilder.build();
			
			JSONArray resultArray = getUrlAsJSONArray(url);
			searchResult = parseSearchResultList(resultArray);
		}
		
		return searchResult;
	}

	/**
	 * Unlike the other list parsers, an element that is not an object makes getJSONObject throw,
	 * and that element is skipped. The result may therefore hold fewer songs than the array.
	 */
	private List<Song> parseSearchResultList(JSONArray resultArray) {
		List<Song> resultList = new ArrayList<Song>();
		
		if(resultArray != null) {
			int length = resultArray.length();
			for(int i = 0; i < length; ++i) {
				try {
					JSONObject object = resultArray.getJSONObject(i);
					Song oneResult = parseSearchResult(object);
					if(oneResult != null) {
						resultList.add(oneResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return resultList;
	}

	/**
	 * Reads only the fields that search results carry and leaves the id and other song fields
	 * unset. valueOf is called only after isValueMatch accepts the source string.
	 */
	private Song parseSearchResult(JSONObject resultObject) {
		Song song = null;
		
		if(resultObject != null) {
			song = new Song();
			song.setTitle(resultObject.optString(JsonKey.Song.TITLE));
			song.setArtist(resultObject.optString(JsonKey.Song.ARTIST));
			song.setAlbum(resultObject.optString(JsonKey.Song.ALBUM));
			song.setCoverLink(resultObject.optString(JsonKey.Song.COVER));
			song.setLink(resultObject.optString(JsonKey.Song.LINK));
			song.setLrcLink(resultObject.optString(JsonKey.Song.LRC_LINK));
			String searchSource = resultObject.optString(JsonKey.Song.SEARCH_SOURCE);
			if(SearchSource.isValueMatch(searchSource)) {
				song.setSearchSource(SearchSource.valueOf(searchSource));
			}
		}
		
		return song;
	}


	/**
	 * A null category leaves the category query out; otherwise the enum constant name is sent. The
	 * count and location follow.
	 */
	@Override
	public List<PlayList> getPlaylistByCategory(PlayListCategory category,
			int maxCount, String userId) {
		List<PlayList> recommendationPlayList;
		
		WebServiceUrlBuilder urlBuider = newUrlBuilder();
		urlBuider.appendPath(UrlSegment.Path.M);
		urlBuider.appendPath(UrlSegment.Path.PLAYLIST);
		urlBuider.appendPath(UrlSegment.Path.BY_CATEGORY);
		if(category != null) {
			urlBuider.addQuery(UrlSegment.Query.CATEGORY, category.name());
		}
		urlBuider.addQuery(UrlSegment.Query.COUNT, maxCount);
		urlBuider.addQuery(UrlSegment.Query.LOCATION, userId);
		
		String url = urlBuider.build();
		JSONArray recommendationList = getUrlAsJSONArray(url);
		recommendationPlayList = parsePlayList(recommendationList);
		
		return recommendationPlayList;
	}


	/**
	 * Paged like the songs call, with startIndex and size selecting the window. The type query is
	 * left out when type is null.
	 */
	@Override
	public List<PlayList> getPlaylistByType(String type,
			int startIndex, int size, String userId) {
		List<PlayList> recommendationPlayList;
		
		WebServiceUrlBuilder urlBuider = newUrlBuilder();
		urlBuider.appendPath(UrlSegment.Path.M);
		urlBuider.appendPath(UrlSegment.Path.PLAYLIST);
		urlBuider.appendPath(UrlSegment.Path.BY_TYPE);
		if(type != null) {
			urlBuider.addQuery(UrlSegment.Query.TYPE, type);
		}
		urlBuider.addQuery(UrlSegment.Query.START_INDEX, startIndex);
		urlBuider.addQuery(UrlSegment.Query.SIZE, size);
		urlBuider.addQuery(UrlSegment.Query.LOCATION, userId);
		
		String url = urlBuider.build();
		
		JSONArray recommendationList = getUrlAsJSONArray(url);
		recommendationPlayList = parsePlayList(recommendationList);
		
		return recommendationPlayList;
	}


	/**
	 * Fetches a single object rather than an array. A null category both omits the query and is
	 * copied into every parsed PlayListType.
	 */
	@Override
	public TopRecommendationList getTopRecommendationList(
			PlayListCategory category, String userId, int songsSize) {
		WebServiceUrlBuilder urlBuilder = newUrlBuilder();
		urlBuilder.appendPath(UrlSegment.Path.M);
		urlBuilder.appendPath(UrlSegment.Path.RECOMMENDATION_LIST);
		
		if(category != null) {
			urlBuilder.addQuery(UrlSegment.Query.CATEGORY, category.name());
		}
		urlBuilder.addQuery(UrlSegment.Query.LOCATION, userId);
		urlBuilder.addQuery(UrlSegment.Query.SONGS_SIZE, songsSize);
		
		String url = urlBuilder.build();

		JSONObject recommendationObject = getUrlAsJSONObject(url);
		Log.d(TAG, "top recommendation json = " + recommendationObject);
		
		return parseTopRecommendationList(recommendationObject, category);
	}


	/**
	 * Returns null only when the object itself is missing. Inside it, each list is null when its
	 * key is absent or not an array.
	 */
	private TopRecommendationList parseTopRecommendationList(
			JSONObject jsonObject, PlayListCategory category) {
		TopRecommendationList topRecommendationList = null;
		
		if(jsonObject != null) {
			topRecommendationList = new TopRecommendationList();
			JSONArray songsArray = jsonObject.optJSONArray(JsonKey.PlayList.SONGS);
			List<Song> songList = parseSongList(songsArray);
			topRecommendationList.setSongList(songList);
			
			JSONArray playlistArray = jsonObject.optJSONArray(JsonKey.PlayList.PLAY_LIST_TYPE);
			List<PlayListType> playTypeList = parsePlayListType(playlistArray, category);
			topRecommendationList.setPlayListType(playTypeList);
		}
		
		return topRecommendationList;
	}


	/**
	 * Each string in the array becomes a PlayListType tagged with the requested category. An
	 * element that getString rejects is skipped.
	 */
	private List<PlayListType> parsePlayListType(JSONArray typeArray, PlayListCategory category) {
		List<PlayListType> typeList = null;
		
		if(typeArray != null) {
			typeList = new ArrayList<PlayListType>();
			
			for(int i = 0; i < typeArray.length(); ++i) {
				try {
					String type = typeArray.getString(i);
					PlayListType playListType = new PlayListType();
					playListType.setType(type);
					playListType.setCategory(category);
					typeList.add(playListType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return typeList;
	}


	/**
	 * Posts all statistics in one JSON array and always returns a Result, since parseResultString
	 * turns an empty or unparsable reply into a default one.
	 */
	@Override
	public Result uploadSongStatisticData(List<SongStatisticData> songStatisticDataList) {
		WebServiceUrlBuilder urlBuilder = newUrlBuilder();
		urlBuilder.appendPath(UrlSegment.Path.M);
		urlBuilder.appendPath(UrlSegment.Path.UPLOAD_SONGS);
		
		String url = urlBuilder.build();
		
		String resultString = postContentWithResult(url, 
				serializeSongStatisticData(songStatisticDataList));
	
		return parseResultString(resultString);
	}
	
	/**
	 * One JSON entry is put per list item, null items included. Null items become empty objects
	 * rather than being skipped as in serializeSearchResultList, and only non-null items are
	 * logged.
	 */
	private JSONArray serializeSongStatisticData(
			List<SongStatisticData> songStatisticDataList) {
		JSONArray dataArray = new JSONArray();
		
		if(songStatisticDataList != null) {
			for(SongStatisticData data : songStatisticDataList) {
				if(data != null) {
					Log.d(TAG, "songId=" + data.getSongId() + ";title=" + data.getSongTitle()
								+";link=" + data.getLink() + ";expiredLink="+ data.getExpiredLink());
				}
				dataArray.put(serializeSongStatisticDataObject(data));
			}
		}
		
		return dataArray;
	}


	/**
	 * Returns an empty object for null input. Fields whose getters return null are left out by
	 * org.json put.
	 */
	private JSONObject serializeSongStatisticDataObject(
			SongStatisticData songStatisticData) {
		JSONObject dataObject = new JSONObject();
		
		if(songStatisticData != null) {
			try {
				dataObject.put(JsonKey.SongStatisticData.SONG_ID, songStatisticData.getSongId());
				dataObject.put(JsonKey.SongStatisticData.SONG_TITLE, songStatisticData.getSongTitle());
				dataObject.put(JsonKey.SongStatisticData.LINK, songStatisticData.getLink());
				dataObject.put(JsonKey.SongStatisticData.EXPIRED_LINK, songStatisticData.getExpiredLink());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return dataObject;
	}
}
