package com.tortanor.music.model;

public enum PlayListCategory {
	User, Recommendation, System;

	/**
	 * The constant whose name equals value ignoring case; null for null or any other value.
	 */
	public static PlayListCategory valueOfIgnoreCase(String value) {
		for (PlayListCategory category : values()) {
			if (category.name().equalsIgnoreCase(value)) {
				return category;
			}
		}
		return null;
	}
}
