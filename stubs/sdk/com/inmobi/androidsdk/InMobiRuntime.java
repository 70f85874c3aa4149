/* Stand-in for the InMobi SDK (it can't be had): makes the ad renderer for an activity. */
package com.inmobi.androidsdk;

import android.app.Activity;

public class InMobiRuntime {
	public static InMobiAdRenderer initializeAdRenderer(InMobiAdDelegate delegate, Activity activity) {
		return new InMobiAdRenderer(delegate, activity);
	}
}
