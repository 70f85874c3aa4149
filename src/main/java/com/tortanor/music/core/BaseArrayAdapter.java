/*
 * Base for array-backed list adapters that adds ResourceFinder's name-based resource lookups, each
 * resolved against the adapter's context. The constructors only forward to ArrayAdapter, so items,
 * row layouts and text view ids behave as in that class. Subclasses can inflate rows by layout
 * name with inflateListItem and read strings, colors, drawables and styles by name. The find
 * methods return -1 only when the lookup throws; getIdentifier itself gives 0 for a name it does
 * not know.
 */
package com.tortanor.music.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tortanor.music.util.Log;

import java.util.List;

public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> implements
		ResourceFinder {
	private static final String TAG = BaseArrayAdapter.class.getSimpleName();

	public BaseArrayAdapter(Context context, int resource,
			int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public BaseArrayAdapter(Context context, int resource,
			int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public BaseArrayAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public BaseArrayAdapter(Context context, int textViewResourceId,
			List<T> objects) {
		super(context, textViewResourceId, objects);
	}

	public BaseArrayAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}

	public BaseArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * With no root, the row comes back unattached and without layout params from a parent. If the
	 * lookup or the inflation throws, the result is null.
	 */
	public View inflateListItem(String layoutFile) {
		View view = null;
		try {
			view = LayoutInflater.from(getContext()).inflate(
					findLayoutIdByName(layoutFile), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * With a non-null root, the inflater attaches the row to root and returns root, not the row.
	 */
	public View inflateListItem(String layoutFile, ViewGroup root) {
		View view = null;
		try {
			view = LayoutInflater.from(getContext()).inflate(
					findLayoutIdByName(layoutFile), root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public int findViewIdByName(String idName) {
		// The id follows the same rule as the other lookups: -1 only when the call throws,
		// otherwise whatever getIdentifier gives.
		int id = -1;
		try {
			Context context = getContext();
			id = context.getResources().getIdentifier(idName, "id",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Component resource '" + idName
					+ "' not found,please be sure this component is in your layout file");
		}

		return id;
	}

	@Override
	public int findStringIdByName(String stringName) {
		int id = -1;
		try {
			Context context = getContext();
			id = context.getResources().getIdentifier(stringName, "string",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "String resource '" + stringName
					+ "' not found,please be sure this string is in strings.xml file");
		}

		return id;
	}

	@Override
	public int findDrawableIdByName(String drawableName) {
		int id = -1;
		try {
			Context context = getContext();
			id = context.getResources().getIdentifier(drawableName, "drawable",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Drawable resource '" + drawableName
					+ "' not found,please be sure this drawable is in drawable file");
		}

		return id;
	}

	@Override
	public int findLayoutIdByName(String layoutName) {
		int id = -1;
		try {
			Context context = getContext();
			id = context.getResources().getIdentifier(layoutName, "layout",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Layout resource '" + layoutName
					+ ".xml' not found,please be sure it has been add to your layout folder!");
		}

		return id;
	}

	@Override
	public int findColorIdByName(String colorName) {
		int id = -1;
		try {
			Context context = getContext();
			id = context.getResources().getIdentifier(colorName, "color",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Color resource '" + colorName
					+ "' not found,please be sure it is exist !");
		}

		return id;
	}

	@Override
	public Drawable getDrawable(String drawableName) {
		return (getContext().getResources().getDrawable(
				findDrawableIdByName(drawableName)));
	}

	@Override
	public String getString(String stringName) {
		return (getContext().getResources().getString(
				findStringIdByName(stringName)));
	}

	@Override
	public String getString(String stringName, Object... formatArgs) {
		// Formatting is left to Resources.getString, which applies the arguments to the looked-up
		// string.
		return (getContext().getResources().getString(
				findStringIdByName(stringName), formatArgs));
	}

	@Override
	public CharSequence getText(String textName) {
		// getText keeps any styling spans in the string resource, which getString would drop.
		return (getContext().getText(findStringIdByName(textName)));
	}

	@Override
	public int getColor(String colorName) {
		// The id from findColorIdByName goes straight to getColor, as it does in the drawable and
		// string getters above.
		return (getContext().getResources().getColor(
				findColorIdByName(colorName)));
	}

	@Override
	public int[] findStyleableIdByName(String styleableName) {
		int[] id = null;
		try {
			// Styleables are no resource entries but int arrays in the package's R.styleable. The
			// result stays null when the lookup throws.
			id = (int[]) Class.forName(getContext().getPackageName() + ".R$styleable")
					.getField(styleableName).get(null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Stylea resource '" + styleableName
					+ "' not found,please be sure it is exist !");
		}

		return id;
	}

	@Override
	public int findStyleByName(String styleName) {
		// Style ids are found by name under the "style" resource type, unlike styleables, which
		// are read from R.styleable by reflection.
		int id = -1;
		try {
			id = getContext()
					.getResources()
					.getIdentifier(styleName, "style",
							getContext().getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Style resource '" + styleName
					+ "' not found,please be sure this style is in your layout file");
		}

		return id;
	}
}
