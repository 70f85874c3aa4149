package com.tortanor.music.model;

/**
 * The site an online song was found on.
 */
public enum SearchSource {
	Youdao, Sougo, Soso;

	public static boolean isValueMatch(String value) {
		for (SearchSource source : values()) {
			if (source.name().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
