/*
 * Declares the playback operations a client calls on the bound service, and a Stub base class. The
 * Stub registers itself under a descriptor, and asInterface finds the implementation with
 * queryLocalInterface and casts it, so a client gets the service object itself rather than a
 * proxy.
 */
package com.tortanor.music.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.tortanor.music.model.Song;

/**
 * The playback service's interface. The service runs in the app's process, so the binder that
 * onServiceConnected hands over is the service's own Stub.
 */
public interface IMediaPlaybackService extends IInterface {
	/**
	 * The service's implementation of this method ignores oneShot and replaces the whole queue
	 * with this one song.
	 */
	void openFile(Song song, boolean oneShot) throws RemoteException;

	void openFileAsync(Song song, boolean oneShot) throws RemoteException;

	void open(Song[] list, int position) throws RemoteException;

	void openAsync(Song[] list, int position) throws RemoteException;

	Song[] getQueue() throws RemoteException;

	int getQueuePosition() throws RemoteException;

	int getQueueLength() throws RemoteException;

	void setQueuePositionAsync(int index) throws RemoteException;

	void setSongList(Song[] list) throws RemoteException;

	void enqueue(Song[] list, int action) throws RemoteException;

	int removeTrack(Song song) throws RemoteException;

	/**
	 * The service treats first and last as inclusive indices and returns how many tracks it
	 * removed.
	 */
	int removeTracks(int first, int last) throws RemoteException;

	boolean isPlaying() throws RemoteException;

	void play() throws RemoteException;

	void pause() throws RemoteException;

	void stop() throws RemoteException;

	void prev() throws RemoteException;

	void next() throws RemoteException;

	long duration() throws RemoteException;

	long position() throws RemoteException;

	long seek(long position) throws RemoteException;

	int bufferPercent() throws RemoteException;

	String getPath() throws RemoteException;

	Song getCurrentMusic() throws RemoteException;

	void setShuffleMode(int shufflemode) throws RemoteException;

	int getShuffleMode() throws RemoteException;

	void setRepeatMode(int repeatmode) throws RemoteException;

	int getRepeatMode() throws RemoteException;

	public static abstract class Stub extends Binder implements IMediaPlaybackService {
		private static final String DESCRIPTOR = "com.tortanor.music.playback.IMediaPlaybackService";

		public Stub() {
			// Pairs this object with DESCRIPTOR, so queryLocalInterface on it with that descriptor
			// returns this object.
			attachInterface(this, DESCRIPTOR);
		}

		public static IMediaPlaybackService asInterface(IBinder obj) {
			// A null binder gives null, and so does a binder whose queryLocalInterface finds
			// nothing for DESCRIPTOR, so callers must handle a null result.
			return obj == null ? null : (IMediaPlaybackService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
