package com.tortanor.music.service.impl;

import com.tortanor.music.model.BackupResult;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;

import java.util.List;

/**
 * Backup and restore of a user's playlists on the music server.
 */
public interface UserService {
	List<PlayList> restorePlayList(String userId);

	BackupResult backupPlayList(String userId, PlayList playList, List<Song> songList);

	List<Song> restoreSongsFromPlayListById(String userId, Long playlistId);

	List<Song> restoreSongsFromPlayListByTitle(String userId, String playlistTitle);
}
