/*
 * Hosts the online tab as a LengthwaysGroup whose base child wraps an intent for OnlineActivity,
 * and keeps a static reference to the most recently created instance. On the back key it first
 * closes HomeActivity's search panel if open; otherwise, when isCacheEmpty reports true, it shows
 * an exit confirmation dialog. In every other case it defers to the group's own key handling.
 */
package com.tortanor.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.core.LengthwaysGroup;
import com.tortanor.music.local.MenuBuilder;
import com.tortanor.music.util.Log;

public class OnlineTabActivity extends LengthwaysGroup {
	private static final long serialVersionUID = 8271669113740255039L;
	public static OnlineTabActivity sInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	protected Activity getEventHandleActivity() {
		return null;
	}

	@Override
	protected LengthwaysChild getBaseActivity() {
		Intent intent = new Intent(this, OnlineActivity.class);
		LengthwaysChild lengthwaysChild = new LengthwaysChild(intent, this);
		return lengthwaysChild;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("OnlineTabActivity", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (HomeActivity.isPanelOpen()) {
				HomeActivity.closeSearchPanel();
				return true;
			}
			if (isCacheEmpty()) {
				// pop dialog to confirm whether exit the program
				MenuBuilder.buildExitDialog(this);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
