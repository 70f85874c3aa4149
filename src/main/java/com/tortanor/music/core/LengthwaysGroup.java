/*
 * Runs a stack of child screens inside one activity group. Each launch starts a child through the
 * LocalActivityManager, adds the decor view of its window to a single full-screen FrameLayout, and
 * hides the previous view but keeps it. A Stack of trackers records each hidden view with its
 * activity and the intent that covered it, so Back and displayPreWindow pop one entry and show the
 * saved view again. A launch that is not forced, for a class already in the stack, pops back to
 * that class instead of starting it again. Subclasses supply the first screen and the activity
 * that gets unhandled key events.
 */
package com.tortanor.music.core;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.tortanor.music.util.Log;

import java.util.Stack;

public abstract class LengthwaysGroup extends BaseActivityGroup {
	private static final long serialVersionUID = 8878799142291555479L;

	private final String TAG = LengthwaysGroup.class.getSimpleName();

	/**
	 * The child whose view is on screen; it is never in TRACKER_STACK, which holds only the
	 * screens hidden beneath it.
	 */
	private LengthwaysChild mCurrentActivity;
	/**
	 * Each entry pairs a hidden view and its activity with the intent whose launch hid them; the
	 * top entry is the screen directly below the current one.
	 */
	private final Stack<IntentTracker> TRACKER_STACK = new Stack<IntentTracker>();

	private LocalActivityManager mActivityManager;

	private View mCurrentView;
	private FrameLayout mMainFrame;

	private class IntentTracker {
		public Intent mIntent;
		public View mView;
		public LengthwaysChild mActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with no history, so Back on the first screen has nothing to pop.
		TRACKER_STACK.removeAllElements();

		init();
	}

	private void init() {
		FrameLayout mainFrame = generateFrameLayout();
		setContentView(mainFrame);
		// mMainFrame and mActivityManager must be set before the base launch below, because
		// addViewToCurrentWindow uses both.
		mMainFrame = mainFrame;

		mActivityManager = getLocalActivityManager();

		LengthwaysChild baseActivity = getBaseActivity();

		if (baseActivity != null) {
			baseActivity.mIntent.putExtra("parent",
					baseActivity.mParent);
			// A forced launch; nothing is on screen yet, so no tracker is pushed for it.
			launchNewActivity(baseActivity.mIntent);
		}
	}

	private FrameLayout generateFrameLayout() {
		FrameLayout mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		mainFrame.setLayoutParams(lp);
		return mainFrame;
	}

	protected abstract LengthwaysChild getBaseActivity();

	/**
	 * Finishes the activities of the hidden screens, empties the history and the frame, then has
	 * the LocalActivityManager remove every activity it holds, including the one on screen.
	 */
	protected void clearActivitys() {
		for (IntentTracker t : TRACKER_STACK) {
			t.mActivity.finish();
		}
		TRACKER_STACK.clear();
		mMainFrame.removeAllViews();
		mCurrentView = null;
		mCurrentActivity = null;
		getLocalActivityManager().removeAllActivities();
	}

	/**
	 * Saves the current screen before the new one replaces it; the view is hidden rather than
	 * removed, so it can be restored as it was.
	 */
	private void startNewIntent(Intent intent) {
		IntentTracker newTracker = new IntentTracker();
		newTracker.mIntent = intent;
		newTracker.mActivity = mCurrentActivity;
		newTracker.mView = mCurrentView;

		if (mCurrentView != null) {
			mCurrentView.setVisibility(View.INVISIBLE);
			mCurrentView.setClickable(false);
			mCurrentView.setFocusable(false);
			mMainFrame.postInvalidate();
		}

		// On the first launch there is no current screen, so nothing is pushed and the stack stays
		// empty.
		if (newTracker.mView != null && newTracker.mActivity != null) {
			TRACKER_STACK.push(newTracker);
		}

		addViewToCurrentWindow(intent);
	}

	/**
	 * With launch true the intent always starts a new screen. Otherwise the call does nothing when
	 * the current child has the same class, pops back to the latest stacked launch of that class,
	 * or starts a new screen when no entry matches.
	 */
	public void launchNewActivity(Intent intent, boolean launch) {
		if (launch) {
			startNewIntent(intent);
		} else {
			if (mCurrentActivity != null
					&& mCurrentActivity.getClass().getName()
							.equals(intent.getComponent().getClassName())) {
				return;
			}

			int index = getLaunchIntentIndex(intent);

			if (index == -1) {
				startNewIntent(intent);
			} else {
				// This pops the entries above the matched one. With three entries and a match at
				// index 1, one is popped and the view of the matched launch is shown.
				for (int i = TRACKER_STACK.size() - 1; i > index; i--) {
					displayPreWindow();
				}
			}
		}
	}

	public void launchNewActivity(Intent intent) {
		launchNewActivity(intent, true);
	}

	/**
	 * Searches from the top down by component class name and returns the index of the most recent
	 * launch of that class, or -1 when the stack is empty or has no match.
	 */
	private int getLaunchIntentIndex(Intent intent) {
		int index = -1;
		if (!TRACKER_STACK.isEmpty()) {
			IntentTracker track = null;
			for (int i = TRACKER_STACK.size() - 1; i >= 0; i--) {
				track = TRACKER_STACK.get(i);
				if (intent.getComponent()
						.getClassName()
						.equals(track.mIntent.getComponent()
								.getClassName())) {
					index = i;
					Log.d(TAG, "Found the same intent in stack");
					break;
				}
			}
		}

		return index;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown , keyCode=" + keyCode);
		boolean consumed = true;

		Activity currentActivity = getEventHandleActivity();
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back on the first screen is consumed with no action, so this handler never closes
			// the group itself.
			if (TRACKER_STACK.isEmpty()) {
				consumed = true;
			} else {
				displayPreWindow();
			}
			break;
		case KeyEvent.KEYCODE_SEARCH: // consume the search key
			consumed = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			consumed = super.onKeyDown(keyCode, event);
			break;
		default:
			// camera,dpad,and general dispatcher to current activity
			if (currentActivity != null) {
				consumed = currentActivity.onKeyDown(keyCode, event);
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}
		}
		return consumed;
	}

	protected void addViewToCurrentWindow(Intent intent) {
		LocalActivityManager lam = mActivityManager;
		// setFlags replaces any flags the caller had set on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String activityName = intent.getComponent().getClassName();

		// The class name is the id under which the LocalActivityManager tracks the child, so each
		// class maps to one local activity.
		Window window = lam.startActivity(activityName, intent);

		mCurrentView = window.getDecorView();

		// tag the view with its activity name
		mCurrentView.setTag(activityName);
		// add the view to current group
		mMainFrame.addView(mCurrentView);

		mCurrentView.bringToFront();
		mCurrentView.requestFocus();

		Context currentContext = window.getContext();

		// If the child is not a LengthwaysChild, mCurrentActivity keeps its previous value while
		// the new view is shown.
		if (currentContext instanceof LengthwaysChild) {
			mCurrentActivity = (LengthwaysChild) window.getContext();
		} else {
			Log.e(TAG, "Current Activity must extends LengthwaysChild");
		}
	}

	/**
	 * Pops the top entry and shows its saved view; the stack must not be empty, because Stack.pop
	 * throws EmptyStackException. The current view leaves the frame, but this method does not
	 * finish its activity.
	 */
	public void displayPreWindow() {
		IntentTracker tracker = TRACKER_STACK.pop();

		mMainFrame.removeView(mCurrentView);

		mCurrentView = tracker.mView;
		mCurrentView.setVisibility(View.VISIBLE);
		mCurrentView.setClickable(true);
		mCurrentView.setFocusable(true);
		mCurrentView.bringToFront();
		mCurrentView.requestFocus();

		mCurrentActivity = tracker.mActivity;
	}

	/**
	 * Returns the activity of the screen just below the current one, not the current one; peek
	 * throws EmptyStackException on an empty stack.
	 */
	public Activity getTopActivity() {
		return TRACKER_STACK.peek().mActivity;
	}

	protected abstract Activity getEventHandleActivity();
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt from the current child each time it is prepared, so it
		// follows whichever screen is on top.
		if (mCurrentActivity != null) {
			menu.clear();
			mCurrentActivity.onCreateOptionsMenu(menu);
		}
		return true;
	}
	
	/**
	 * Always reports the item as handled, whatever the child returns.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mCurrentActivity != null) {
			mCurrentActivity.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	public boolean isCacheEmpty(){
		return TRACKER_STACK.isEmpty();
	}
}
