/*
 * Converts dip to pixels with the system density, rounding half up.
 */
package com.tortanor.music.util;

import android.content.res.Resources;

public class DisplayManager {

	public static int dipToPixel(int dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
