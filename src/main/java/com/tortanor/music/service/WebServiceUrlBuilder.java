/*
 * Keeps the path and the query in separate buffers, so segments and queries can be added in any
 * order and build still puts the query last.
 */
package com.tortanor.music.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds base/segment/segment?key=value&... in call order, with the query values URL-encoded in
 * UTF-8.
 */
public class WebServiceUrlBuilder {
	private final StringBuilder mPath;
	private final StringBuilder mQuery = new StringBuilder();

	public WebServiceUrlBuilder(String baseUrl) {
		mPath = new StringBuilder(baseUrl);
	}

	public void appendPath(String segment) {
		// Segments are appended as given, without encoding.
		mPath.append('/').append(segment);
	}

	public void addQuery(String key, Object value) {
		try {
			// The first pair opens with ? and later ones with &. A null value becomes the text
			// null through String.valueOf.
			mQuery.append(mQuery.length() == 0 ? '?' : '&').append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public String build() {
		return mPath.toString() + mQuery;
	}
}
