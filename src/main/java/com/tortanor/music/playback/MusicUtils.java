/*
 * Static helpers that let any screen drive the playback service through one shared
 * IMediaPlaybackService handle. bindToService starts MediaPlaybackService, binds to it and records
 * the connection per Context. ServiceBinder fills sService when the binding arrives and clears it
 * when the binding drops, and unbindFromService clears it once no Context remains bound. Almost
 * every control method checks or relies on sService and turns service errors into log lines or
 * default values, so calls made before the connection arrives do nothing. The file also formats
 * durations, queues downloads, shows a single reused Toast and maps the service's repeat and
 * shuffle codes to PlayMode values.
 */
package com.tortanor.music.playback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.download.DownloadService;
import com.tortanor.music.download.Downloads;
import com.tortanor.music.model.PlayMode;
import com.tortanor.music.model.Song;
import com.tortanor.music.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MusicUtils {
	private static final String TAG = "MusicUtils";

	public static IMediaPlaybackService sService = null;
	/**
	 * Keyed by Context so unbindFromService can find the connection it made; binding the same
	 * Context again replaces its entry.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	public static boolean bindToService(Context context) {
		return bindToService(context, null);
	}

	public static boolean bindToService(Context context,
			ServiceConnection callback) {
		// Binding uses flags 0, which does not create the service, so startService must come
		// first; the started service also outlives its clients until stopService below.
		context.startService(new Intent(context, MediaPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		sConnectionMap.put(context, sb);
		return context.bindService(new Intent().setClass(context,
				MediaPlaybackService.class), sb, 0);
	}

	/**
	 * A Context that was never bound is only logged and nothing is unbound.
	 */
	public static void unbindFromService(Context context) {
		ServiceBinder sb = sConnectionMap.remove(context);
		if (sb == null) {
			Log.e("MusicUtils", "Trying to unbind for unknown Context");
			return;
		}
		context.unbindService(sb);
		if (sConnectionMap.isEmpty()) {
			// presumably there is nobody interested in the service at this
			// point,
			// so don't hang on to the ServiceConnection
			sService = null;
		}
	}

	public static void togglePartyShuffle() {
		if (sService != null) {
			int shuffle = getShuffleMode();
			try {
				// Switches between shuffle code 2 and 0; any other current value, including the 0
				// reported on a failed read, goes to 2.
				if (shuffle == 2) {
					sService.setShuffleMode(0);
				} else {
					sService
							.setShuffleMode(2);
				}
			} catch (Exception e) {
			}
		}

	}

	public static boolean isMusicLoaded() {
		if (sService != null) {
			try {
				String path = sService.getPath();
				// A loaded track is one whose path is non-empty; a failed call reads as not
				// loaded.
				return !(TextUtils.isEmpty(path));
			} catch (Exception ex) {
			}
		}
		return false;

	}

	public static void deleteMusic(Context context, Song music, long trackId) {
		if (sService != null) {
			try {
				// A failed queue removal is only logged, and the database row and saved file are
				// still deleted; with no service bound, nothing is deleted at all.
				sService.removeTrack(music);

			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			}
			Uri uri = ContentUris.withAppendedId(Song.SONGS_URI, trackId);
			context.getContentResolver().delete(uri, null, null);

			if (music.existInFile()) {
				music.deleteSavedFile();
			}
		}
	}

	/**
	 * Does nothing without a service; enqueue errors are only logged.
	 */
	public static void addToCurrentPlaylist(Context context, Song[] list) {
		if (sService != null) {
			try {
				sService.enqueue(list, 3);
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	protected static Uri getContentURIForPath(String path) {
		return Uri.fromFile(new File(path));
	}

	private static class ServiceBinder implements ServiceConnection {
		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		/**
		 * sService is set before forwarding, so the caller's callback can already use these
		 * helpers; on disconnect the callback runs first and sService is cleared afterwards.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			sService = IMediaPlaybackService.Stub.asInterface(service);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
			Log.i(TAG, "onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sService = null;
			Log.i(TAG, "onServiceDisconnected");
		}

		private ServiceConnection mCallback;
	}

	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale
			.getDefault());
	/**
	 * The builder, formatter and argument array are shared by every call to makeTimeString and
	 * reused in place.
	 */
	private static final Object[] sTimeArgs = new Object[5];

	public static String makeTimeString(Context context, long secs) {
		String durationformat = context
				.getString(secs < 3600 ? R.string.durationformatshort
						: R.string.durationformatlong);

		/*
		 * Provide multiple arguments so the format can be changed easily by
		 * modifying the xml.
		 */
		sFormatBuilder.setLength(0);

		// Example: secs = 3725 uses the long format with the arguments 1 hour, 62 total minutes, 2
		// minutes, 3725 seconds and 5 seconds; the format string picks which of them it shows.
		final Object[] timeArgs = sTimeArgs;
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;

		return sFormatter.format(durationformat, timeArgs).toString();
	}

	public static void play(Context context, Song music, boolean isAsync) {
		try {
			music.getPlayUrl();
			if (isAsync) {
				// A null sService raises an exception here that the catch below only logs.
				sService.openFileAsync(music, true);
			} else {
				sService.openFile(music, true);
			}

			sService.play();

		} catch (Exception e) {
			Log.e(TAG, "Can't play", e);
		}
	}

	public static void playAllRandom(Activity context, List<Song> list, int pos) {
		// The true passed next is the async flag of the four-argument overload, not force_shuffle;
		// the shuffle comes from setPlayModeRandom, which sets shuffle 1 and repeat 2 without a
		// toast.
		setPlayModeRandom(null);
		playAll(context, formatListToArray(list), pos, true);
	}

	public static void playAll(Activity context, Song[] list, int pos) {
		playAll(context, list, pos, false, true);
	}

	public static void playAll(Activity context, List<Song> list, int pos) {
		playAll(context, formatListToArray(list), pos, false, true);
	}

	/**
	 * Copies the list into an array in the same order; a null list gives null.
	 */
	public static Song[] formatListToArray(List<Song> list) {
		if (list != null) {
			Song[] array = new Song[list.size()];
			for (int i = 0; i < list.size(); i++) {
				array[i] = list.get(i);
			}
			return array;
		}
		return null;
	}

	public static void playAll(Activity context, Song[] list, int pos,
			boolean isAsync) {
		playAll(context, list, pos, false, isAsync);
	}

	private static void playAll(Activity context, Song[] list, int pos,
			boolean force_shuffle, boolean async) {
		// An empty list or a missing service only shows a toast, posted to the UI thread so
		// callers on other threads can use this method.
		if (list.length == 0 || sService == null) {
			Log.d("MusicUtils", "attempt to play empty song list");

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String message = context.getString(R.string.emptyplaylist,
							list.length);
					Toast.makeText(context, message, Toast.LENGTH_SHORT)
							.show();
				}
			});

			return;
		}
		try {
			if (force_shuffle) {
				sService.setShuffleMode(1);
			}
			String curPath = sService.getPath();

			int curpos = sService.getQueuePosition();

			// When the chosen song is already at the current queue position and the service queue
			// equals the new list element by element, playback just resumes instead of reopening
			// the list.
			if (pos != -1 && curpos == pos && curPath.equals(list[pos].getPlayUrl())) {
				// The selected file is the file that's currently playing;
				// figure out if we need to restart with a new playlist,
				// or just launch the playback activity.
				Song[] playlist = sService.getQueue();
				if (Arrays.equals(list, playlist)) {
					// we don't need to set a new list, but we should resume
					// playback
					// if needed
					sService.play();
					return;
				}
			}
			// Any negative pos, such as -1, skips the check above and starts from index 0.
			if (pos < 0) {
				pos = 0;
			}

			if (async) {
				sService.openAsync(list, force_shuffle ? -1 : pos);
			} else {
				sService.open(list, force_shuffle ? -1 : pos);
			}

			sService.play();
		} catch (Exception ex) {
			Log.e("MusicUtils", ex.toString());
		} 
	}

	public static void clearQueue() {
		try {
			// The range 0 to Integer.MAX_VALUE covers the whole queue, whatever its length.
			sService.removeTracks(0, Integer.MAX_VALUE);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	public static void prev() {
		if (sService != null) {
			try {
				sService.prev();
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	public static void next() {
		if (sService != null) {
			try {
				sService.next();
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	public static void pauseOrResume() {
		try {
			if (sService != null) {
				if (sService.isPlaying()) {
					sService.pause();
				} else {
					sService.play();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Unlike pauseOrResume, this has no null check; a missing service throws inside the try and
	 * the error is only logged.
	 */
	public static void pause() {
		try {
			if (sService.isPlaying()) {
				sService.pause();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	public static boolean isPlaying() {
		boolean isPlaying = false;
		try {
			// Without a service, the exception is caught and false is returned.
			isPlaying = sService.isPlaying();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return isPlaying;
	}

	public static void stop() {
		try {
			if (sService != null) {
				sService.stop();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Returns the current playing Song object.
	 * 
	 * @return Song object, or null if not loaded.
	 */
	public static Song getCurrentMusic() {
		try {
			if (sService != null) {
				return sService.getCurrentMusic();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return null;
	}

	/**
	 * Checks whether the given link is the link of the current song.
	 * 
	 * @return boolean
	 */
	public static boolean isPlayingUrl(String link) {
		try {
			if (!TextUtils.isEmpty(link) && sService != null) {
				Song item = sService.getCurrentMusic();
				if (item != null) {
					// Compares with the song's link, not with the play path that getPlayingPath
					// returns.
					return link.equals(item.getLink());
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public static String getPlayingPath() {
		try {
			if (sService != null) {
				return sService.getPath();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return null;
	}

	/**
	 * Returns -1 when no service is bound or the remote call fails; other exceptions are not
	 * caught here.
	 */
	public static long seek(long time) {
		try {
			if (sService != null) {
				return sService.seek(time);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static void downloadSong(Context context, Song music) {
		Log.i("Download Url", music.getLink());
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Column values for the download provider row; the hint is the generated save name plus
		// ".mp3".
		values.put("uri", music.getLink());
		values.put("notificationpackage", context
				.getPackageName());
		values.put("hint", music
				.generateSaveFileName()
				+ ".mp3");
		values.put("mimetype", "audio/mp3");
		values.put("title", music.getTitle());
		values.put("description", music.getArtist());
		values.put("notificationextras", music.getAlbum());
		values.put("visibility",
				0);
		resolver.insert(Downloads.CONTENT_URI, values);

		// After the row is inserted, a DOWNLOAD_START broadcast carries the same link used for the
		// row.
		Intent intent = new Intent("tortanor.intent.action.DOWNLOAD_START");
		intent.putExtra("link", music.getLink());
		context.sendBroadcast(intent);
	}

	/**
	 * Toast单实例
	 */
	private static Toast sToast;

	public static void showToast(final Context context, final int resid) {
		// The Toast is created once with the first caller's Context and then reused, so each new
		// message replaces the text of that one Toast.
		if (sToast == null) {
			sToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		sToast.setText(resid);
		sToast.show();
	}

	public static void showToast(final Context context, final String toastString) {
		if (sToast == null) {
			sToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		sToast.setText(toastString);
		sToast.show();
	}

	public static int getQueuePosition() {
		// 0 is returned when there is no service or the call fails, which reads the same as the
		// first position.
		int queuePosition = 0;
		if (sService != null) {
			try {
				queuePosition = sService.getQueuePosition();
			} catch (Exception e) {

			}
		}
		return queuePosition;
	}

	public static void setQueuePosition(int position) {
		if (sService != null) {
			try {
				sService.setQueuePositionAsync(position);
			} catch (Exception e) {
			}
		}
	}

	public static void stopService(Context context) {
		// Playback stops before unbinding because unbinding the last Context clears sService; then
		// both services are stopped.
		MusicUtils.stop();
		MusicUtils.unbindFromService(context);
		context.stopService(new Intent(context, DownloadService.class));
		context.stopService(new Intent(context, MediaPlaybackService.class));
	}

	 public static boolean isNetworkAvailable(Context context) {
	 ConnectivityManager connectivityManager = (ConnectivityManager) context
	 .getSystemService(Context.CONNECTIVITY_SERVICE);
	 if (connectivityManager != null) {
	 // Returns true as soon as any network reports CONNECTED; no networks or a missing manager
	 // gives false.
	 NetworkInfo[] ni = connectivityManager.getAllNetworkInfo();
	 if (ni != null) {
	 for (int i = 0; i < ni.length; i++) {
	 if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
	 return true;
	 }
	 }
	 }
	 }
	 return false;
	 }

	 public static void setPlayModeRandom(Context toastcontext) {
		if (sService != null) {
			try {
				sService
						.setShuffleMode(1);
				sService
						.setRepeatMode(2);
				if (toastcontext == null) {
					// do nothing

				} else {
					// The toast appears only when a Context is given; nextMode passes null to
					// change modes silently.
					showToast(toastcontext, "随机播放");
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets repeat 1 and shuffle 0, the pair that getCurrentPlayMode reports as repeat one.
	 */
	public static void setPlayModeCircleOne(Context toastcontext) {
		if (sService != null) {
			try {
				sService.setRepeatMode(1);
				sService.setShuffleMode(0);
				if (toastcontext == null) {
					// do nothing

				} else {
					showToast(toastcontext, "单曲循环");
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Repeat 2 with shuffle 0 is the pair reported as repeat all.
	 */
	public static void setPlayModeCircleAll(Context toastcontext) {
		if (sService != null) {
			try {
				sService.setRepeatMode(2);
				sService.setShuffleMode(0);
				if (toastcontext == null) {
					// do nothing

				} else {
					showToast(toastcontext, "全部循环");
				}
			} catch (Exception e) {
			}
		}
	}

	public static int getRepeatMode() {
		int repeatMode = 0;
		if (sService != null) {
			try {
				repeatMode = sService.getRepeatMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return repeatMode;
	}

	public static int getShuffleMode() {
		int shufflemode = 0;
		if (sService != null) {
			try {
				shufflemode = sService.getShuffleMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return shufflemode;
	}

	public static PlayMode getCurrentPlayMode() {
		// Shuffle is the default, so any other code pair, such as repeat 0 with shuffle 0 when no
		// service is bound, reports shuffle mode.
		PlayMode result = PlayMode.mShuffleMode;
		int repeat = getRepeatMode();
		int shuffle = getShuffleMode();
		if (repeat == 2
				&& shuffle == 0) {
			result = PlayMode.mRepeatAllMode;
		} else if (repeat == 1
				&& shuffle == 0) {
			result = PlayMode.mRepeatOneMode;
		} else if (repeat == 2
				&& shuffle == 1) {
			result = PlayMode.mShuffleMode;
		}
		return result;
	}

	public static PlayMode nextMode() {
		PlayMode pm = getCurrentPlayMode();
		PlayMode[] pms = PlayMode.playModes;
		// Finds the current mode in PlayMode.playModes and steps to the next one with wrap-around:
		// with three modes, index 2 becomes (3 + 3) % 3 = 0. If nothing matches, the current mode
		// is applied again.
		for (int i = 0; i < pms.length; i++) {
			if (pms[i].getMode() == pm.getMode()) {
				i = i + 1;
				i = (i + pms.length) % pms.length;
				pm = pms[i];
				break;
			}
		}

		// Applies the chosen mode through the setters above, which write the same repeat and
		// shuffle pairs that getCurrentPlayMode reads.
		if (pm.getMode() == PlayMode.PLAY_MODE_REPEAT_ALL) {
			MusicUtils.setPlayModeCircleAll(null);
		} else if (pm.getMode() == PlayMode.PLAY_MODE_REPEAT_ONE) {
			MusicUtils.setPlayModeCircleOne(null);
		} else if (pm.getMode() == PlayMode.PLAY_MODE_SHUFFLE) {
			MusicUtils.setPlayModeRandom(null);
		}
		return pm;
	}

	 public static void setSongList(List<Song> songList) {
	 // The if guards the whole try; a null or empty list changes nothing, and failures are
	 // swallowed.
	 if (sService != null && songList != null && songList.size() > 0)

	 try {
	 sService.setSongList(songList.toArray(new Song[0]));
	 } catch (Exception e) {

	 }
	 }

}
