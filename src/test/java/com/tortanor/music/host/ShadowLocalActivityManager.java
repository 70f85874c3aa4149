/*
 * Replaces LocalActivityManager.startActivity so that a child started through a group's manager
 * gets that manager's own parent activity as its parent. The real method runs first through a
 * direct reflector call, then the child is looked up by the same id and given the parent. The
 * parent is set both in Activity's own field and in Robolectric's shadow. LocalTabTest installs
 * this shadow through its Config.
 */
package com.tortanor.music.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * As on a phone, an activity that a group's LocalActivityManager starts has the group as its
 * parent (Robolectric leaves it without one).
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager mReal;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// @Direct reaches the framework implementation and skips this shadow, so the call does not
		// loop back into this method.
		Window window = reflector(Manager.class, mReal).startActivity(id, intent);
		Activity child = mReal.getActivity(id);
		Activity parent = reflector(Manager.class, mReal).getParent();
		// The child exists only after the real start, so the lookup by id must come after it.
		ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
		((ShadowActivity) Shadow.extract(child)).setParent(parent);
		return window;
	}

	@ForType(LocalActivityManager.class)
	interface Manager {
		@Direct
		Window startActivity(String id, Intent intent);

		@Accessor("mParent")
		Activity getParent();
	}
}
