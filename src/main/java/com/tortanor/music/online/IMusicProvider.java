/*
 * Song search contract, with an optional page number for results.
 */
package com.tortanor.music.online;

import com.tortanor.music.model.Song;

import java.util.List;

public interface IMusicProvider {
	public List<Song> search(String keyword);

	public List<Song> search(String keyword, int page);
}
