/*
 * Adds a download's id, status and byte counts to a song, so one object can show a song with its
 * transfer progress.
 */
package com.tortanor.music.model;

/**
 * A song in the downloads list, with its download's id, status and progress.
 */
public class DownloadMusicInfo extends Song {

	private long downloadId;
	/**
	 * Read with the ranges of Downloads: 1xx pending or running, 2xx done, 4xx and 5xx failed.
	 */
	private int status;
	/**
	 * Progress is currentBytes over totalBytes; 512000 of 2048000 is 25%, and a total of 0 needs
	 * its own case.
	 */
	private long currentBytes;
	private long totalBytes;
	private int control;

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCurrentBytes() {
		return currentBytes;
	}

	public void setCurrentBytes(long currentBytes) {
		this.currentBytes = currentBytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setControl(int control) {
		this.control = control;
	}
}
