package com.tortanor.music.core;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.tortanor.music.util.NetworkUtil;

/**
 * A screen hosted inside a LengthwaysGroup. Also serves as a holder of the group's first intent.
 */
public class LengthwaysChild extends Activity {

	Intent mIntent;
	LengthwaysGroup mParent;

	public LengthwaysChild() {
	}

	public LengthwaysChild(Intent intent, LengthwaysGroup parent) {
		mIntent = intent;
		mParent = parent;
	}

	public LengthwaysGroup getLengthwaysParent() {
		if (getParent() instanceof LengthwaysGroup) {
			return (LengthwaysGroup) getParent();
		}
		return (LengthwaysGroup) getIntent().getSerializableExtra("parent");
	}

	public void startActivityForParent(Intent intent) {
		startActivityForParent(intent, true);
	}

	public void startActivityForParent(Intent intent, boolean launch) {
		LengthwaysGroup parent = getLengthwaysParent();
		intent.putExtra("parent", parent);
		parent.launchNewActivity(intent, launch);
	}

	public boolean checkNetwork(Activity activity) {
		LengthwaysGroup parent = getLengthwaysParent();
		return parent != null ? parent.checkNetwork(activity) : NetworkUtil
				.isNetworkAvailable(activity);
	}

	/**
	 * Handled here alone: Activity would hand the item to the group, which hands it back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Back inside a group goes on to the group, which shows the previous screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (keyCode != KeyEvent.KEYCODE_BACK || getParent() == null) && super.onKeyDown(keyCode, event);
	}
}
