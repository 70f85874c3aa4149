package com.telnotra.ads.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** The decrypted main config: policies, the default ad and how long the config holds. */
public class MainConfigSpec {
	public BetaAdPolicyItem mPolicy = new BetaAdPolicyItem();
	public boolean mIsOpenDefaultAd;
	public boolean mIsImageAd;
	public String mDefaultAdImage;
	public String mDefaultAdImageTarget;
	public String mDefaultAdContent;
	public String mDefaultAdIcon;
	public String mDefaultAdBrand;
	/** Seconds. */
	public long mExpired;
	public boolean mIsTestMode;
	public int mPolicyId;
	public int mPolicyVersion;

	public MainConfigSpec parseMainConfig(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mPolicy.mDefaultPolicy = o.optString("defaultPolicy", null);
		mPolicy.mSpecialPolicy = o.optString("specialPolicy", null);
		mIsOpenDefaultAd = o.optBoolean("isOpenDefaultAd");
		mIsImageAd = o.optBoolean("isImageAd");
		mDefaultAdImage = o.optString("defaultAdImage", null);
		mDefaultAdImageTarget = o.optString("defaultAdImageTarget", null);
		mDefaultAdContent = o.optString("defaultAdContent", null);
		mDefaultAdIcon = o.optString("defaultAdIcon", null);
		mDefaultAdBrand = o.optString("defaultAdBrand", null);
		mExpired = o.optLong("expired");
		mIsTestMode = o.optBoolean("isTestMode");
		mPolicyId = o.optInt("policyId");
		mPolicyVersion = o.optInt("policyVersion");
		return this;
	}

	/** The spec of a config that can't be read: no policy and no default ad. */
	public MainConfigSpec getDeafultConfigSpec() {
		return new MainConfigSpec();
	}
}
