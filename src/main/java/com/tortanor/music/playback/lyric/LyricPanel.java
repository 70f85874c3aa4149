/*
 * Parses an .lrc file into two lists sorted by time and index-aligned, then polls the player's
 * position every 200 ms with a Handler runnable and redraws only when the line index changes.
 * setLyric must run before start can post the tick, because the tick reads mItem for the offset.
 * reset and pause remove the pending tick. A touch pauses polling and enters a seek state held in
 * mSeekLine, which onDraw centres on. Lifting the finger reports the chosen line's time minus the
 * offset and resumes polling.
 */
package com.tortanor.music.playback.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.Song;
import com.tortanor.music.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a song's .lrc lines centred on the current one, which follows the time that
 * OnGetTimeListener gives; dragging the lines up or down seeks to the line let go on.
 */
public class LyricPanel extends View {
	public interface OnGetTimeListener {
		long onGetTime();
	}

	public interface OnSeekLyricListener {
		void onSeekLyric(long newPosition);
	}

	/** A time tag with the text up to the next tag (the saved text may have no newlines). */
	private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]([^\\[]*)");
	/**
	 * Matches an [offset:N] tag with an optional sign. N is added to the player time before the
	 * line lookup.
	 */
	private static final Pattern OFFSET = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\]");

	/**
	 * Line start times in milliseconds, ascending. Index by index they pair with mLines, and both
	 * are filled from one TreeMap, so lines with a duplicate time keep only the last text.
	 */
	private final List<Long> mTimes = new ArrayList<Long>();
	private final List<String> mLines = new ArrayList<String>();
	private PlayListItem mItem;
	/**
	 * Index of the line being sung, or -1 before the first time tag is reached.
	 */
	private int mCurrent = -1;
	/**
	 * Line picked while dragging, or -1 when no drag is in progress. While it is set, onDraw
	 * centres it instead of mCurrent.
	 */
	private int mSeekLine = -1;
	private float mDownY;
	/**
	 * Stops start from posting mTick a second time, which would double the polling rate.
	 */
	private boolean mRunning;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHighlightPaint;
	private final Paint mSeekPaint;
	private final Handler mHandler = new Handler();
	private OnGetTimeListener mGetTimeListener;
	private OnSeekLyricListener mSeekListener;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mGetTimeListener != null) {
				// Example: with the player at 61000 ms and an offset of 500, the lookup uses
				// 61500, so a line tagged [01:01.5] becomes current.
				setCurrent(lineAt(mGetTimeListener.onGetTime() + mItem.getOffset()));
			}
			// The runnable reposts itself, so the loop keeps going until pause removes it.
			mHandler.postDelayed(this, 200);
		}
	};

	public LyricPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		int normal = context.getResources().getColor(R.color.lrc_normal);
		int highlight = context.getResources().getColor(R.color.lrc_highlight);
		mPaint.setColor(normal);
		mPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
		mHighlightPaint = new Paint(mPaint);
		mHighlightPaint.setColor(highlight);
		mSeekPaint = new Paint(mPaint);
		mSeekPaint.setColor(LyricUtil.getColor(normal, highlight));
	}

	public void setOnGetTimeListener(OnGetTimeListener listener) {
		mGetTimeListener = listener;
	}

	public void setSeekLyricListener(OnSeekLyricListener listener) {
		mSeekListener = listener;
	}

	/** Reads the song's lyric file and starts following the time. */
	public void setLyric(Song song) {
		// Clearing first stops the old tick and empties the lists, so a song whose file can't be
		// read shows the no-lyric text.
		reset();
		mItem = new PlayListItem(song);
		String text = FileUtils.readInput(mItem.getLyricFile());
		if (text == null) {
			return;
		}
		Matcher offset = OFFSET.matcher(text);
		if (offset.find()) {
			mItem.setOffset(Integer.parseInt(offset.group(1).replace("+", "")));
		}
		TreeMap<Long, String> lines = new TreeMap<Long, String>();
		List<Long> pending = new ArrayList<Long>();
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			// Minutes and fractional seconds become milliseconds: [01:02.35] gives 60000 +
			// round(2350.0) = 62350.
			pending.add(Long.parseLong(m.group(1)) * 60000 + Math.round(Double.parseDouble(m.group(2)) * 1000));
			// "[01:00][02:00]text": the tags side by side share the text
			if (m.group(3).length() > 0) {
				for (Long time : pending) {
					lines.put(time, m.group(3).trim());
				}
				pending.clear();
			}
		}
		// TreeMap iterates in ascending key order, which the linear scan in lineAt relies on.
		mTimes.addAll(lines.keySet());
		mLines.addAll(lines.values());
		start();
	}

	/** Clears the lines and stops following the time. */
	public void reset() {
		pause();
		mTimes.clear();
		mLines.clear();
		mCurrent = -1;
		mSeekLine = -1;
		invalidate();
	}

	public void start() {
		if (!mRunning && !mLines.isEmpty()) {
			mRunning = true;
			mHandler.post(mTick);
		}
	}

	public void pause() {
		mRunning = false;
		mHandler.removeCallbacks(mTick);
	}

	/**
	 * Returns the last line whose time is at or before the given time, or -1 when the time comes
	 * before the first line. Example: times 0, 5000, 9000 and a time of 7000 give 1.
	 */
	private int lineAt(long time) {
		int line = -1;
		while (line + 1 < mTimes.size() && mTimes.get(line + 1) <= time) {
			line++;
		}
		return line;
	}

	private void setCurrent(int line) {
		// Redraws only on a change, so the 200 ms tick doesn't invalidate the view every time.
		if (line != mCurrent) {
			mCurrent = line;
			invalidate();
		}
	}

	private int lineHeight() {
		// Text height from LyricUtil plus half the text size as the gap between lines.
		return LyricUtil.getStringHeight("", mPaint) + (int) (mPaint.getTextSize() / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		if (mLines.isEmpty()) {
			LyricUtil.drawStringCenter(canvas, mPaint, getContext().getString(R.string.no_lyric), x, y);
			return;
		}
		// The centred line is the dragged line while seeking, otherwise the current line, or the
		// first line before any line has started.
		int focus = mSeekLine >= 0 ? mSeekLine : Math.max(mCurrent, 0);
		for (int i = 0; i < mLines.size(); i++) {
			// When the current line and the seek line are the same, the highlight paint is used.
			Paint paint = i == mCurrent ? mHighlightPaint : i == mSeekLine ? mSeekPaint : mPaint;
			// Each line is placed by its distance from the focus line, so earlier lines sit above
			// the centre and later lines below it.
			LyricUtil.drawStringCenter(canvas, paint, mLines.get(i), x, y + (i - focus) * lineHeight());
		}
		if (mSeekLine >= 0) {
			// Shows the seek line's start time, in whole seconds, at the right edge.
			LyricUtil.drawStringRight(canvas, mSeekPaint, LyricUtil.secondToString((int) (mTimes.get(mSeekLine) / 1000)),
					getWidth(), y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLines.isEmpty()) {
			// With no lines there is nothing to drag, and returning false lets the event pass on.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			// Polling stops so the tick can't move mCurrent while a line is being picked.
			pause();
			mSeekLine = Math.max(mCurrent, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			int line = Math.max(mCurrent, 0) + Math.round((mDownY - event.getY()) / lineHeight());
			mSeekLine = Math.max(0, Math.min(mLines.size() - 1, line));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mSeekListener != null) {
				// Subtracting the offset turns lyric time back into player time, undoing the
				// addition made in mTick.
				mSeekListener.onSeekLyric(mTimes.get(mSeekLine) - mItem.getOffset());
			}
			// Setting the line now stops the display from jumping back before the next tick
			// arrives.
			setCurrent(mSeekLine);
			mSeekLine = -1;
			start();
			break;
		default:
			break;
		}
		return true;
	}
}
