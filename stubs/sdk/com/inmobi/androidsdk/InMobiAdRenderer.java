/*
 * Stand-in for the InMobi SDK's ad renderer (the SDK can't be had): loading an ad shows a plain
 * placeholder ad with the delegate's keywords in the view area, on the main thread; it fails
 * without a site id.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class InMobiAdRenderer {
	private final InMobiAdDelegate mDelegate;
	private final Activity mActivity;
	private final TextView mViewArea;

	InMobiAdRenderer(InMobiAdDelegate delegate, Activity activity) {
		mDelegate = delegate;
		mActivity = activity;
		mViewArea = new TextView(activity);
		mViewArea.setGravity(Gravity.CENTER);
	}

	public View getViewArea() {
		return mViewArea;
	}

	public Future<Boolean> loadNewAd() {
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (mDelegate.siteId() == null)
					return false;
				mViewArea.setText("InMobi ad: " + mDelegate.keywords());
				return true;
			}
		});
		mActivity.runOnUiThread(task);
		return task;
	}
}
