/*
 * Stand-in for the AdSense for mobile apps SDK (it can't be had): the settings of an ad request.
 * The placeholder ad of GoogleAdView shows the keywords and company and the colours.
 */
package com.google.ads;

public class AdSenseSpec {
	public enum AdType {
		TEXT, IMAGE, TEXT_IMAGE
	}

	public enum AdFormat {
		FORMAT_320x50, FORMAT_300x250
	}

	final String mClientId;
	String mKeywords;
	String mCompanyName;
	String mColorBackground;
	String mColorText;
	boolean mAdTestEnabled;

	public AdSenseSpec(String clientId) {
		mClientId = clientId;
	}

	public AdSenseSpec setKeywords(String keywords) {
		mKeywords = keywords;
		return this;
	}

	public AdSenseSpec setCompanyName(String name) {
		mCompanyName = name;
		return this;
	}

	public AdSenseSpec setColorBackground(String color) {
		mColorBackground = color;
		return this;
	}

	public AdSenseSpec setColorText(String color) {
		mColorText = color;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean enabled) {
		mAdTestEnabled = enabled;
		return this;
	}

	/**
	 * This setter and every one after it ignore their argument and only return this, unlike the
	 * SDK, which keeps each setting for its ad request.
	 */
	public AdSenseSpec setAppName(String name) {
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		return this;
	}

	public AdSenseSpec setColorBorder(String color) {
		return this;
	}

	public AdSenseSpec setColorLink(String color) {
		return this;
	}

	public AdSenseSpec setColorUrl(String color) {
		return this;
	}

	public AdSenseSpec setAlternateColor(String color) {
		return this;
	}

	public AdSenseSpec setAlternateAdUrl(String url) {
		return this;
	}

	public AdSenseSpec setWebEquivalentUrl(String url) {
		return this;
	}

	public AdSenseSpec setAdType(AdType type) {
		return this;
	}

	public AdSenseSpec setAdFormat(AdFormat format) {
		return this;
	}
}
