package com.telnotra.ads.view;

import com.google.ads.AdSenseSpec;

/** An AdSense spec that also carries the page's contents, for ads that match them. */
class ExtendedAdSenseSpec extends AdSenseSpec {
	String contents;

	ExtendedAdSenseSpec(String clientId) {
		super(clientId);
	}

	ExtendedAdSenseSpec setContents(String contents) {
		this.contents = contents;
		return this;
	}
}
