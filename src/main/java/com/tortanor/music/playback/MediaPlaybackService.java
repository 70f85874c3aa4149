/*
 * Plays a queue of songs through one MediaPlayer and is controlled through the mBinder Stub. Every
 * Stub method except bufferPercent is synchronized on the Stub, and the player callbacks lock the
 * same object, so the queue, the position and the flags change under one monitor. Opening a song
 * resets the player, sets its source and prepares it; prepared() then marks it ready, and
 * mPlayWhenPrepared decides whether it starts. Each song's play state follows it through
 * buffering, playing, paused and not started.
 */
package com.tortanor.music.playback;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.tortanor.music.model.Song;

import java.util.Arrays;
import java.util.Random;

/**
 * Holds the play queue and plays it with one MediaPlayer. Shuffle modes: 0 none, 1 normal, 2 party;
 * repeat modes: 0 none, 1 current song, 2 all. Every change is broadcast with the current song in
 * the extra "currentMusic".
 */
public class MediaPlaybackService extends Service {
	private MediaPlayer mPlayer;
	private Song[] mQueue = new Song[0];
	/**
	 * -1 means no current song; current() indexes mQueue with it, so it must be a valid index
	 * whenever current() runs.
	 */
	private int mPlayPos = -1;
	private int mShuffleMode = 0;
	private int mRepeatMode = 2;
	/**
	 * True from setDataSource until prepared(); mPrepared is true only after preparation, and
	 * stopPlayer clears both.
	 */
	private boolean mOpening;
	private boolean mPrepared;
	/**
	 * Set when playback is asked for before preparation ends; prepared() or start() clears it.
	 */
	private boolean mPlayWhenPrepared;
	/**
	 * 0 for http paths until buffering updates arrive, 100 for any other path.
	 */
	private int mBufferPercent;
	private final Random mRandom = new Random();

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				synchronized (mBinder) {
					prepared();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (mBinder) {
					// false keeps repeat mode 1 on the same index; -1 means the queue ended with
					// repeat off, and the last song stays current but not started.
					int pos = nextPos(false);
					if (pos < 0) {
						current().setPlayState(Song.PLAYING_NOT_START);
						notifyChange("tortanor.intent.action.playstatechanged");
						notifyChange("tortanor.intent.action.playbackcomplete");
					} else {
						go(pos);
					}
				}
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				synchronized (mBinder) {
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener.
					stopPlayer();
					current().setPlayState(Song.PLAYING_NOT_START);
					notifyChange("tortanor.intent.action.asyncopenfailed");
				}
				return true;
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Written without the lock; bufferPercent also reads it unlocked.
				mBufferPercent = percent;
			}
		});
	}

	@Override
	public void onDestroy() {
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private Song current() {
		return mQueue[mPlayPos];
	}

	private void notifyChange(String action) {
		Intent i = new Intent(action);
		// With no current song the broadcast carries no extra.
		if (mPlayPos >= 0) {
			i.putExtra("currentMusic", current());
		}
		sendBroadcast(i);
	}

	private void setPos(int pos) {
		// The song being left is reset to not started before the index moves, so it does not keep
		// a buffering or playing state.
		if (mPlayPos >= 0) {
			current().setPlayState(Song.PLAYING_NOT_START);
		}
		mPlayPos = pos;
	}

	private void stopPlayer() {
		// reset brings the player back to idle, where setDataSource may be called again.
		mPlayer.reset();
		mOpening = false;
		mPrepared = false;
		mPlayWhenPrepared = false;
	}

	/** Opens the current song; the async form ends in prepared() or asyncopenfailed. */
	private void openCurrent(boolean async) {
		stopPlayer();
		String path = current().getPlayUrl();
		// A path starting with http begins at 0 and waits for buffering updates; any other path,
		// even null, counts as fully buffered.
		mBufferPercent = path != null && path.startsWith("http") ? 0 : 100;
		notifyChange("tortanor.intent.action.metachanged");
		try {
			// If setDataSource or a synchronous prepare throws, the catch resets the player and
			// broadcasts asyncopenfailed, even for a synchronous open.
			mPlayer.setDataSource(path);
			mOpening = true;
			current().setPlayState(Song.PLAYING_BUFFERING);
			if (async) {
				mPlayer.prepareAsync();
			} else {
				mPlayer.prepare();
				// prepared() clears mOpening, so any later onPrepared for this same open returns
				// at once.
				prepared();
			}
		} catch (Exception e) {
			stopPlayer();
			current().setPlayState(Song.PLAYING_NOT_START);
			notifyChange("tortanor.intent.action.asyncopenfailed");
		}
	}

	private void prepared() {
		// Drops a preparation that arrives after stopPlayer, such as a late onPrepared from an
		// open that was since replaced.
		if (!mOpening) {
			return;
		}
		mOpening = false;
		mPrepared = true;
		// sent again: the duration is known only now
		notifyChange("tortanor.intent.action.metachanged");
		if (mPlayWhenPrepared) {
			start();
		}
		notifyChange("tortanor.intent.action.asyncopencomplete");
	}

	private void start() {
		mPlayWhenPrepared = false;
		mPlayer.start();
		current().setPlayState(Song.PLAYING_ON_GOING);
		notifyChange("tortanor.intent.action.playstatechanged");
	}

	private void go(int pos) {
		setPos(pos);
		openCurrent(true);
		// Set after openCurrent returns; the async preparation finishes later under the same lock,
		// and prepared() then sees the flag.
		mPlayWhenPrepared = true;
	}

	/** The next index by the modes; -1 at the end of the queue without repeat. */
	private int nextPos(boolean force) {
		// Repeat mode 1 holds the index only when a song ends on its own; next and prev pass force
		// to move on.
		if (mRepeatMode == 1 && !force) {
			return mPlayPos;
		}
		if (mShuffleMode != 0 && mQueue.length > 1) {
			int pos = mRandom.nextInt(mQueue.length - 1);
			// Draws one of length-1 values and shifts those at or past the current index up by
			// one, so the current song is skipped: with 5 songs at position 2, draws 0 to 3 map to
			// 0, 1, 3 and 4.
			return pos >= mPlayPos ? pos + 1 : pos;
		}
		if (mPlayPos + 1 < mQueue.length) {
			return mPlayPos + 1;
		}
		// At the end, repeat mode 2 or a forced move wraps to 0; with 3 songs at position 2 the
		// result is 0, otherwise -1.
		return mRepeatMode == 2 || force ? 0 : -1;
	}

	private void openList(Song[] list, int pos, boolean async) {
		// The old song's state is reset while current() still indexes the old array.
		setPos(-1);
		// The copy keeps later changes to the caller's array out of the queue; the songs
		// themselves are shared.
		mQueue = Arrays.copyOf(list, list.length);
		notifyChange("tortanor.intent.action.queuechanged");
		// The list must not be empty: nextInt(0) throws, and openCurrent needs a song. A negative
		// position picks a random start.
		setPos(pos < 0 ? mRandom.nextInt(list.length) : pos);
		openCurrent(async);
	}

	private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
		public synchronized void openFile(Song song, boolean oneShot) {
			// prepare blocks the calling thread, and the song does not start, since stopPlayer has
			// cleared mPlayWhenPrepared.
			openList(new Song[] { song }, 0, false);
		}

		public synchronized void openFileAsync(Song song, boolean oneShot) {
			openList(new Song[] { song }, 0, true);
		}

		public synchronized void open(Song[] list, int position) {
			openList(list, position, false);
		}

		public synchronized void openAsync(Song[] list, int position) {
			openList(list, position, true);
		}

		public synchronized Song[] getQueue() {
			return Arrays.copyOf(mQueue, mQueue.length);
		}

		public synchronized int getQueuePosition() {
			return mPlayPos;
		}

		public synchronized int getQueueLength() {
			return mQueue.length;
		}

		public synchronized void setQueuePositionAsync(int index) {
			// The index is not range-checked here.
			go(index);
		}

		public synchronized void setSongList(Song[] list) {
			stopPlayer();
			setPos(-1);
			// The new queue is not opened: index 0 becomes current, but the player stays reset
			// until play() opens it.
			mQueue = Arrays.copyOf(list, list.length);
			mPlayPos = 0;
			notifyChange("tortanor.intent.action.queuechanged");
			notifyChange("tortanor.intent.action.metachanged");
		}

		public synchronized void enqueue(Song[] list, int action) {
			Song[] queue = Arrays.copyOf(mQueue, mQueue.length + list.length);
			System.arraycopy(list, 0, queue, mQueue.length, list.length);
			mQueue = queue;
			// The first enqueue into an empty queue makes index 0 current without opening it.
			if (mPlayPos < 0) {
				mPlayPos = 0;
			}
			notifyChange("tortanor.intent.action.queuechanged");
		}

		public synchronized int removeTrack(Song song) {
			int removed = 0;
			// i advances only when nothing was removed, because a removal shifts the next song
			// into slot i.
			for (int i = 0; i < mQueue.length;) {
				if (mQueue[i].equals(song)) {
					removed += removeTracks(i, i);
				} else {
					i++;
				}
			}
			return removed;
		}

		public synchronized int removeTracks(int first, int last) {
			// Only last is clamped: removeTracks(3, 99) on 5 songs removes indices 3 and 4 and
			// returns 2.
			last = Math.min(last, mQueue.length - 1);
			if (first > last) {
				return 0;
			}
			Song[] queue = new Song[mQueue.length - (last - first + 1)];
			System.arraycopy(mQueue, 0, queue, 0, first);
			System.arraycopy(mQueue, last + 1, queue, first, mQueue.length - last - 1);
			if (mPlayPos >= first && mPlayPos <= last) {
				boolean wasPlaying = isPlaying();
				stopPlayer();
				setPos(-1);
				mQueue = queue;
				if (queue.length > 0) {
					// The song that moved into first becomes current, or index 0 if the removed
					// block reached the end: 5 songs at position 4 with 3 and 4 removed leaves 3
					// songs and position 0.
					mPlayPos = first < queue.length ? first : 0;
					openCurrent(true);
					// Playback resumes only if the removed song was playing.
					mPlayWhenPrepared = wasPlaying;
				} else {
					notifyChange("tortanor.intent.action.metachanged");
				}
			} else {
				if (mPlayPos > last) {
					// A later position moves down by the block's size: position 6 with indices 2
					// to 3 removed becomes 4.
					mPlayPos -= last - first + 1;
				}
				mQueue = queue;
			}
			notifyChange("tortanor.intent.action.queuechanged");
			return last - first + 1;
		}

		public synchronized boolean isPlaying() {
			// mPrepared is checked first, so a reset or still-opening player reports false without
			// being asked.
			return mPrepared && mPlayer.isPlaying();
		}

		public synchronized void play() {
			if (mPlayPos < 0) {
				return;
			}
			if (mPrepared) {
				start();
			} else {
				// An open already in progress is not restarted; the flag alone makes prepared()
				// start it.
				if (!mOpening) {
					openCurrent(true);
				}
				mPlayWhenPrepared = true;
			}
		}

		public synchronized void pause() {
			// Clearing the flag also cancels a pending start, so a pause during buffering keeps
			// the song from starting once it is prepared.
			mPlayWhenPrepared = false;
			if (isPlaying()) {
				mPlayer.pause();
				current().setPlayState(Song.PLAYING_PAUSED);
				notifyChange("tortanor.intent.action.playstatechanged");
			}
		}

		public synchronized void stop() {
			if (mPlayPos >= 0) {
				stopPlayer();
				current().setPlayState(Song.PLAYING_NOT_START);
				notifyChange("tortanor.intent.action.playstatechanged");
			}
		}

		public synchronized void prev() {
			if (mQueue.length > 0) {
				// Without shuffle, prev steps back one and wraps from 0 to the last song, so 4
				// songs at position 0 go to 3; with shuffle it picks a random other song, as next
				// does.
				go(mShuffleMode != 0 ? nextPos(true) : (mPlayPos > 0 ? mPlayPos : mQueue.length) - 1);
			}
		}

		public synchronized void next() {
			if (mQueue.length > 0) {
				go(nextPos(true));
			}
		}

		public synchronized long duration() {
			// MediaPlayer reports milliseconds; -1 until the song is prepared.
			return mPrepared ? mPlayer.getDuration() : -1;
		}

		public synchronized long position() {
			return mPrepared ? mPlayer.getCurrentPosition() : -1;
		}

		public synchronized long seek(long position) {
			if (!mPrepared) {
				return -1;
			}
			// MediaPlayer takes an int position in milliseconds.
			mPlayer.seekTo((int) position);
			return position;
		}

		// Not synchronized; it reads the value the buffering listener writes.
		public int bufferPercent() {
			return mBufferPercent;
		}

		public synchronized String getPath() {
			return mPlayPos < 0 ? null : current().getPlayUrl();
		}

		public synchronized Song getCurrentMusic() {
			return mPlayPos < 0 ? null : current();
		}

		public synchronized void setShuffleMode(int shufflemode) {
			mShuffleMode = shufflemode;
		}

		public synchronized int getShuffleMode() {
			return mShuffleMode;
		}

		public synchronized void setRepeatMode(int repeatmode) {
			mRepeatMode = repeatmode;
		}

		public synchronized int getRepeatMode() {
			return mRepeatMode;
		}
	};
}
