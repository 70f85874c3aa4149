package com.tortanor.music;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import com.obralix.mobomusic.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appNameResolves() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("Tortanor Music", c.getString(R.string.app_name));
	}
}
