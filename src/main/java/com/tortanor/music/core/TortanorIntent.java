/*
 * Holds shared string constants: action names for favorites, artist and playlist updates, and
 * extra keys for a title, a message and opening the download page.
 */
package com.tortanor.music.core;

public class TortanorIntent {
	public static final String ACTION_UPDATE_FAVORITES = "com.tortanor.Intent.Action.UpdateFavorites";
	public static final String ACTION_UPDATE_ARTIST = "com.tortanor.Intent.Action.UpdateArtist";
	public static final String ACTION_UPDATE_PLAYLIST = "com.tortanor.Intent.Action.UpdatePlayList";

	public static final String EXTRA_OPEN_DOWNLOAD_PAGE = "OpenDownloadPage";
	public static final String EXTRA_TITLE = "Title";
	public static final String EXTRA_MESSAGE = "Message";
}
