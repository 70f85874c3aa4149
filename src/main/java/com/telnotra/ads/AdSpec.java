/*
 * Builds a view's ad policy from JSON text and reads each setting by key with a fallback:
 * optBoolean gives false, optInt gives 0 and get gives null when a key is missing. Instances come
 * only from the two factories, since the constructor is private. The placement's entries replace
 * the general ones key by key, so a placement lists only what it changes.
 */
package com.telnotra.ads;

import android.graphics.Color;

import com.google.ads.AdSenseSpec;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad policy of one view: a JSON object with each network's rate and settings. Times are in ms.
 */
public class AdSpec {
	private final JSONObject policy;

	private AdSpec(JSONObject policy) {
		this.policy = policy;
	}

	public static AdSpec getAdSpec(String defaultPolicy, String specialPolicy) throws JSONException {
		return getSpecAdSpec(defaultPolicy, specialPolicy, null);
	}

	/**
	 * The general policy, with the entries of the placement's policy in specialPolicy (an object by
	 * placement id) over it.
	 */
	public static AdSpec getSpecAdSpec(String defaultPolicy, String specialPolicy, String adId)
			throws JSONException {
		JSONObject policy = new JSONObject(defaultPolicy);
		// With no placement id, no placement policies or no object under the id, special stays
		// null and the general policy is used as it is; placement text that isn't valid JSON
		// throws JSONException.
		JSONObject special = adId == null || specialPolicy == null ? null
				: new JSONObject(specialPolicy).optJSONObject(adId);
		if (special != null)
			for (Iterator<String> keys = special.keys(); keys.hasNext();) {
				String key = keys.next();
				// Overwrites the general value: a general swapInterval of 30000 and a placement
				// swapInterval of 60000 give 60000, while keys found only in the general policy
				// stay.
				policy.put(key, special.get(key));
			}
		return new AdSpec(policy);
	}

	private String get(String key) {
		// Null when the key is missing.
		return policy.optString(key, null);
	}

	public boolean isEnable() {
		return policy.optBoolean("enable");
	}

	public boolean isToggle() {
		return policy.optBoolean("toggle");
	}

	public int getSwapInterval() {
		return policy.optInt("swapInterval");
	}

	public int getDefaultAdStay() {
		return policy.optInt("defaultAdStay");
	}

	public int getAdMobRate() {
		return policy.optInt("adMobRate");
	}

	public int getAdSenseRate() {
		return policy.optInt("adSenseRate");
	}

	public int getDefaultAdRate() {
		return policy.optInt("defaultAdRate");
	}

	public int getInMobiRate() {
		return policy.optInt("inMobiRate");
	}

	public String getAdMobPublisherId() {
		return get("adMobPublisherId");
	}

	public String getAdMobKeyword() {
		return get("adMobKeyword");
	}

	public String getAdmobSearchQuery() {
		return get("adMobSearchQuery");
	}

	public int getAdMobBackgroundColor() {
		String color = get("adMobBackgroundColor");
		// A missing color gives white; otherwise Color.parseColor, which takes forms like #RRGGBB
		// or a color name and throws IllegalArgumentException on others.
		return color == null ? Color.WHITE : Color.parseColor(color);
	}

	public String getAdSenseClientId() {
		return get("adSenseClientId");
	}

	public String getAdSenseCompanyName() {
		return get("adSenseCompanyName");
	}

	public String getAdSenseAppName() {
		return get("adSenseAppName");
	}

	public String getAdSenseChannelId() {
		return get("adSenseChannelId");
	}

	public String getAdSenseKeyword() {
		return get("adSenseKeyword");
	}

	public boolean isGetAdsenseByContents() {
		return policy.optBoolean("adSenseByContents");
	}

	public AdSenseSpec.AdType getAdSenseAdType() {
		// A missing key gives TEXT; a name that is no AdType constant makes valueOf throw
		// IllegalArgumentException.
		return AdSenseSpec.AdType.valueOf(policy.optString("adSenseAdType", "TEXT"));
	}

	public AdSenseSpec.AdFormat getAdsenseAdFormat() {
		return AdSenseSpec.AdFormat.valueOf(policy.optString("adSenseAdFormat", "FORMAT_320x50"));
	}

	public String getAdSenseColorBackground() {
		return get("adSenseColorBackground");
	}

	public String getAdSenseColorBorder() {
		return get("adSenseColorBorder");
	}

	public String getAdSenseColorLink() {
		return get("adSenseColorLink");
	}

	public String getAdSenseColorText() {
		return get("adSenseColorText");
	}

	public String getAdSenseColorUrl() {
		return get("adSenseColorUrl");
	}

	public String getAdSenseAlternateColor() {
		return get("adSenseAlternateColor");
	}

	public String getAdSenseAlternateAdUrl() {
		return get("adSenseAlternateAdUrl");
	}

	public String getInMobiKeyword() {
		return get("inMobiKeyword");
	}

	public String getInMobiSiteId() {
		return get("inMobiSiteId");
	}
}
