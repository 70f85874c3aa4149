package com.tortanor.music.model;

/**
 * One lyric found for a song, singer and album, with the link of its lrc text.
 */
public class LyricItem {

	private final String lrcUrl;
	private String lrcText;

	public LyricItem(String song, String singer, String album, String lrcUrl) {
		this.lrcUrl = lrcUrl;
	}

	public String getLrcUrl() {
		return lrcUrl;
	}

	public String getLrcText() {
		return lrcText;
	}

	public void setLrcText(String lrcText) {
		this.lrcText = lrcText;
	}
}
