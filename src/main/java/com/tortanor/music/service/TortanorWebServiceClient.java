package com.tortanor.music.service;

import com.tortanor.music.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base of the clients of the app's own music server, whose base URL is the System property
 * "tortanor.server". Each request gives null on failure.
 */
public class TortanorWebServiceClient {
	private static final String TAG = TortanorWebServiceClient.class.getSimpleName();

	protected WebServiceUrlBuilder newUrlBuilder() {
		return new WebServiceUrlBuilder(System.getProperty("tortanor.server"));
	}

	protected JSONArray getUrlAsJSONArray(String url) {
		Object json = getUrlAsJSON(url);
		return json instanceof JSONArray ? (JSONArray) json : null;
	}

	protected JSONObject getUrlAsJSONObject(String url) {
		Object json = getUrlAsJSON(url);
		return json instanceof JSONObject ? (JSONObject) json : null;
	}

	private static Object getUrlAsJSON(String url) {
		String text = HttpClient.getUrlAsString(url);
		try {
			return text == null ? null : new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			Log.e(TAG, "No JSON from " + url);
			return null;
		}
	}

	protected String postContentWithResult(String url, JSONArray content) {
		return HttpClient.postUrlAsString(url, content.toString());
	}
}
