package com.telnotra.ads.entity;

/** The ad policies of the config: the general one and the per-placement ones (JSON). */
public class BetaAdPolicyItem {
	public String mDefaultPolicy;
	public String mSpecialPolicy;
}
