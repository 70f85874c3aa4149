/* Stand-in for the AdMob SDK (it can't be had): holds the publisher ids that its ads need. */
package com.admob.android.ads;

public class AdManager {
	static String sPublisherId;
	static String sInterstitialPublisherId;

	public static void setPublisherId(String id) {
		sPublisherId = id;
	}

	public static void setInterstitialPublisherId(String id) {
		sInterstitialPublisherId = id;
	}
}
