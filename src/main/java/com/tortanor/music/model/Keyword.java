package com.tortanor.music.model;

/**
 * A search keyword with its last search date and how often it was searched.
 */
public class Keyword {

	private String keyword;
	private long lastSearchDate;
	private long searchTime;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLastSearchDate(long lastSearchDate) {
		this.lastSearchDate = lastSearchDate;
	}

	public long getSearchTime() {
		return searchTime;
	}

	public void setSearchTime(long searchTime) {
		this.searchTime = searchTime;
	}
}
