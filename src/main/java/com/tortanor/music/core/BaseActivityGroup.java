/*
 * Hosts several child activities as tabs inside one frame and offers name-based resource lookups.
 * addTab records a title and an intent per tab in INTENT_CONTENT. When the tab controller reports
 * a new selection, onSelectedTabIndexChanged calls setCurrentTab, which hides the previous view
 * and asks the tab's IntentContentStrategy for a view started through the LocalActivityManager
 * under the tab title. setMainFrame must be called before the first tab is shown, and
 * setTabController before setSelectedIndex. A static map shared by every instance lets callers
 * pass objects between screens by key, and each entry can be read only once.
 */
package com.tortanor.music.core;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.NetworkUtil;
import com.tortanor.music.view.TabController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * the container of all tabs and encapsulation of some services in common
 */
public abstract class BaseActivityGroup extends ActivityGroup implements
		ResourceFinder, TabController.OnTabChangeListener, Serializable {
	private static final long serialVersionUID = 8036006876725561149L;
	/**
	 * The map is static, so entries outlive the instance that stored them until getExtra takes
	 * them out.
	 */
	private static HashMap<String, Object> mExtraCache = new HashMap<String, Object>();
	/**
	 * A tab's index is its position in this list, so tabs are numbered in the order addTab was
	 * called.
	 */
	public final List<IntentContentStrategy> INTENT_CONTENT = new ArrayList<IntentContentStrategy>();
	private int mCurrentTabIndex;
	private View mCurrentView;
	private FrameLayout mMainFrame;
	private TabController mTabController;
	private final String TAG = BaseActivityGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void addTab(String title, Intent intent) {
		INTENT_CONTENT.add(new IntentContentStrategy(title, intent));
	}

	public int getCurrentTabIndex() {
		return mCurrentTabIndex;
	}

	public boolean checkNetwork(final Activity activity) {
		// The result is returned at once. The dialog only offers the wireless settings and does
		// not change what this call returns.
		boolean hasNetwork = NetworkUtil.isNetworkAvailable(activity);
		if (!hasNetwork) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.mobosquare_network_error_title)
					.setMessage(R.string.mobosquare_network_error_msg)
					.setPositiveButton(R.string.mobosquare_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									NetworkUtil
											.startWirelessSettings(activity);
								}
							})
					.setNegativeButton(R.string.mobosquare_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}

		return hasNetwork;
	}

	public void clearIntent() {
		// Only the tab list is emptied; views already added to the main frame, and their
		// activities, are left as they are.
		INTENT_CONTENT.clear();
	}

	@Override
	public int findColorIdByName(String colorName) {
		// The -1 default is returned only when the lookup throws, while a name that is merely
		// unknown gets 0 from getIdentifier. Each find method below follows the same pattern for
		// its own resource type.
		int id = -1;
		try {
			id = getResources().getIdentifier(colorName, "color",
					getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Color resource '" + colorName
					+ "' not found,please be sure it is exist !");
		}

		return id;
	}

	@Override
	public int findDrawableIdByName(String drawableName) {
		int id = -1;
		try {
			id = getResources().getIdentifier(drawableName, "drawable",
					getPackageName());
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
			id = getResources().getIdentifier(layoutName, "layout",
					getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Layout resource '" + layoutName
					+ ".xml' not found,please be sure it has been add to your layout folder!");
		}

		return id;
	}

	public int findPluralsId(String stringName) {
		int id = -1;
		try {
			// Plural resources are looked up under the "plurals" type, and getQuantityString uses
			// them to pick the wording for a count.
			id = getResources().getIdentifier(stringName, "plurals",
					getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Plurals resource '" + stringName
					+ "' not found,please be sure it has been add to string files!");
		}

		return id;
	}

	@Override
	public int findStringIdByName(String stringName) {
		int id = -1;
		try {
			id = getResources().getIdentifier(stringName, "string",
					getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "String resource '" + stringName
					+ "' not found,please be sure this string is in strings.xml file");
		}

		return id;
	}

	public View findViewByName(String idName) {
		// The id from findViewIdByName goes to findViewById unchecked, so a failed lookup is
		// passed through as it is.
		int id = findViewIdByName(idName);
		View view = findViewById(id);
		return view;
	}

	@Override
	public int findViewIdByName(String idName) {
		int id = -1;
		try {
			id = getResources()
					.getIdentifier(idName, "id", getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Component resource '" + idName
					+ "' not found,please be sure this component is in your layout file");
		}

		return id;
	}

	public int getColorIdOnLine(int position) {
		// The lowest bit of the position picks the background: position 0 gets the drawable named
		// with odd_number, and position 3 the one named with even_number.
		return (position & 1) == 1 ? findDrawableIdByName("mobosquare_selector_bg_even_number")
				: findDrawableIdByName("mobosquare_selector_bg_odd_number");
	}

	@Override
	public Drawable getDrawable(String drawableName) {
		return (getResources().getDrawable(findDrawableIdByName(drawableName)));
	}

	@Override
	public int getColor(String colorName) {
		return (getResources().getColor(findColorIdByName(colorName)));
	}

	@SuppressWarnings("unchecked")
	public <T> T getExtra(String key) {
		// The entry is removed rather than read, so each stored object can be fetched once and a
		// second call with the same key returns null. The cast is unchecked, so a wrong type only
		// fails where the result is assigned.
		return (T) mExtraCache.remove(key);
	}

	public String getQuantityString(String stringName, int quantity,
			Object... formatArgs) {
		return getResources().getQuantityString(findPluralsId(stringName),
				quantity, formatArgs);
	}

	@Override
	public String getString(String stringName) {
		return (getString(findStringIdByName(stringName)));
	}

	@Override
	public String getString(String stringName, Object... formatArgs) {
		// Formatting uses String.format on the resolved string rather than the resources' own
		// formatting.
		return String.format(getString(findStringIdByName(stringName)),
				formatArgs);
	}

	@Override
	public CharSequence getText(String stringName) {
		int stringId = findStringIdByName(stringName);
		return getText(stringId);
	}

	@Override
	public int[] findStyleableIdByName(String styleableName) {
		int[] id = null;
		try {
			// Styleables are no resource entries but int arrays in the package's R.styleable.
			id = (int[]) Class.forName(getPackageName() + ".R$styleable")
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
		int id = -1;
		try {
			id = getResources().getIdentifier(styleName, "style",
					getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Style resource '" + styleName
					+ "' not found,please be sure this style is in your layout file");
		}

		return id;
	}

	@Override
	public void onSelectedTabIndexChanged(int newIndex, int oldIndex) {
		Log.d(TAG, "onSelectedTabIndexChanged on " + newIndex);
		setCurrentTab(newIndex);
	}

	public <T> void putExtra(String key, T object) {
		// Putting an existing key replaces its earlier value.
		mExtraCache.put(key, object);
	}

	public void setContentView(String layoutFile) {
		try {
			setContentView(findLayoutIdByName(layoutFile));
		} catch (Exception e) {
			// A failure in the layout lookup or in inflation is printed and swallowed, not
			// rethrown.
			e.printStackTrace();
		}
	}

	public void setCurrentTab(int index) {
		// An index out of range is ignored, leaving the current tab and the stored index
		// unchanged.
		if (index >= 0 && index < INTENT_CONTENT.size()) {
			IntentContentStrategy spec = INTENT_CONTENT.get(index);
			if (mCurrentView != null) {
				// The old view is only hidden, not removed, so it stays in the frame with its
				// activity for when the tab is shown again.
				mCurrentView.setVisibility(View.GONE);
			}

			setCurrentView(spec);
			mCurrentTabIndex = index;
		}
	}

	private void setCurrentView(IntentContentStrategy spec) {
		mCurrentView = spec.getContentView();
		// A view already in the frame from an earlier visit is not added again, since addView
		// rejects a view that already has a parent.
		if (mCurrentView.getParent() == null) {
			mMainFrame.addView(mCurrentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		mCurrentView.requestFocus();
	}

	public void setMainFrame(FrameLayout mainFrame) {
		mMainFrame = mainFrame;
	}

	public void setTabController(TabController tabController) {
		// The controller's selection changes come back to onSelectedTabIndexChanged on this group.
		tabController.setOnTabChangeListener(this);
		mTabController = tabController;
	}

	public void setSelectedIndex(int index) {
		mTabController.setSelectedIndex(index);
	}

	/**
	 * Holds one tab. mTag is both the tab title and the id under which LocalActivityManager keeps
	 * the tab's activity.
	 */
	private class IntentContentStrategy {
		private final String mTag;
		private View mLaunchedView;
		private View cachedView;
		private final Intent mIntent;

		private IntentContentStrategy(String tag, Intent intent) {
			mTag = tag;
			mIntent = intent;
		}

		public View getContentView() {
			if (getLocalActivityManager() == null) {
				throw new IllegalStateException(
						"Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
			}

			final LocalActivityManager localActivityManager = getLocalActivityManager();
			// A repeated call with the same id lets LocalActivityManager decide whether to reuse
			// the running activity. When the decor view has changed, the old one is removed from
			// the frame so it does not linger there.
			Window window = localActivityManager.startActivity(mTag, mIntent);
			final View decorView = window != null ? window.getDecorView() : null;
			if (mLaunchedView != null && mLaunchedView != decorView
					&& mMainFrame != null) {
				mMainFrame.removeView(mLaunchedView);
			}

			mLaunchedView = decorView;
			cachedView = decorView;
			if (mLaunchedView != null) {
				// Visibility is restored here because setCurrentTab set this view to GONE when the
				// tab was left.
				mLaunchedView.setVisibility(View.VISIBLE);
				// These focus settings let requestFocus in setCurrentView reach a child first. The
				// view itself takes focus, even in touch mode, only when no child wants it.
				mLaunchedView.setFocusableInTouchMode(true);
				((ViewGroup) mLaunchedView)
						.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}

			return mLaunchedView;
		}

		public boolean isViewCached() {
			// This is true once getContentView has produced a view or setCachedView has stored a
			// non-null one.
			return cachedView != null;
		}

		public void killActivity() {
			LocalActivityManager localActivityManager = getLocalActivityManager();
			// Passing true finishes the activity as well as dropping it from the manager.
			localActivityManager.destroyActivity(mTag, true);
		}

		public void setCachedView(View view) {
			cachedView = view;
		}
	}
}
