/*
 * An activity that adds no behaviour to the platform defaults.
 */
package com.tortanor.music.activities;

import android.app.Activity;

public class BlankActivity extends Activity{
}
