/*
 * Resolves resources by name rather than by generated id: ids of views, strings, drawables,
 * layouts, colors, styles and styleable arrays, plus loaded values.
 */
package com.tortanor.music.core;

import android.graphics.drawable.Drawable;

/**
 * Looks up resources by their names.
 */
public interface ResourceFinder {

	int findViewIdByName(String name);

	int findStringIdByName(String name);

	int findDrawableIdByName(String name);

	int findLayoutIdByName(String name);

	int findColorIdByName(String name);

	int findStyleByName(String name);

	int[] findStyleableIdByName(String name);

	Drawable getDrawable(String name);

	int getColor(String name);

	String getString(String name);

	/**
	 * Formats the named string with the given arguments.
	 */
	String getString(String name, Object... formatArgs);

	CharSequence getText(String name);
}
