package com.tortanor.music.host;

/**
 * The host's parts that a phone gives and Robolectric doesn't (see shared notes): used by the
 * tests and by the start.
 */
public final class Host {
	private Host() {
	}
}
