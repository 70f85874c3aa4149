package com.tortanor.music.model;

/**
 * Outcome of a playlist backup, with the id the server gave the playlist.
 */
public class BackupResult extends Result {

	private long backupId;

	public long getBackupId() {
		return backupId;
	}

	public void setBackupId(long backupId) {
		this.backupId = backupId;
	}
}
