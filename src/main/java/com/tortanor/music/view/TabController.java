/*
 * A horizontal tab strip in which each child view is one tab, identified by its child index.
 * onFinishInflate tags every inflated child with its index and attaches the shared click listener.
 * A click or a call to setSelectedIndex deselects the old child, selects the new one, recolours
 * both when colour display is on, and reports (new, old) to the listener. setTabTextColor is
 * accepted only if every inflated child is a TextView.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabController extends LinearLayout {
	
	public interface OnTabChangeListener {
		void onSelectedTabIndexChanged(int newIndex, int oldIndex);
	}

	private OnTabChangeListener mTabChangeListener;
	/**
	 * -1 means no tab is selected yet; getChildAt(-1) returns null, so the first selection skips
	 * the deselect step.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Both colours stay -1 until setTabTextColor is called, and that value is applied if colour
	 * display is turned on first.
	 */
	private int mSelectedTextColor = -1;
	private int mDefaultTextColor = -1;
	private boolean mDisplaySelected = false;
	private boolean mTextColorSetable = true;
	
	public TabController(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public TabController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		mTabChangeListener = listener;
	}
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	/**
	 * Stores the index and notifies the listener even when it equals the current one or lies out
	 * of range; an out-of-range index only skips the view updates.
	 */
	public void setSelectedIndex(int newSelectedIndex) {
		int oldIndex = mSelectedIndex;
		mSelectedIndex = newSelectedIndex;
		View oldTab = getChildAt(oldIndex);
		if (oldTab != null) {
			oldTab.setSelected(false);
			if (mDisplaySelected)
				((TextView)oldTab).setTextColor(mDefaultTextColor);
		}
		
		View newTab = getChildAt(newSelectedIndex);
		if (newTab != null) {
			newTab.setSelected(true);
			if (mDisplaySelected)
				((TextView)newTab).setTextColor(mSelectedTextColor);
		}
			
		if(mTabChangeListener != null) 
			mTabChangeListener.onSelectedTabIndexChanged(newSelectedIndex, oldIndex);
	}

	protected int getVisibleChildCount() {
		int count = 0;
		for(int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i).getVisibility() == View.VISIBLE) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Tags and the click listener are attached only to children present at inflation, so tabs
	 * added later in code are not clickable through tabClicked.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View tab = getChildAt(i);
			// A single non-TextView child disables setTabTextColor for the whole strip.
			if (!(tab instanceof TextView)) {
				mTextColorSetable = false;
			}
			tab.setTag(i);
			tab.setOnClickListener(tabClicked);
		}
	}
	
	public View getTabItemAtIndex(int index) {
		return getChildAt(index);
	}
	
	public void setDisplaySelectedTextColor(boolean selectable) {
		mDisplaySelected = selectable;
	}

	public void setTabTextColor(int selectedColor, int defaultColor) {
		if (!mTextColorSetable) {
			throw new IllegalStateException(
					"text color can only be set in case the child view of the controller is a textview");
		}
		mSelectedTextColor = selectedColor;
		mDefaultTextColor = defaultColor;
	}

	/**
	 * Reads the Integer index tag set in onFinishInflate and repeats the steps of
	 * setSelectedIndex, updating mSelectedIndex only after both views are switched.
	 */
	private final OnClickListener tabClicked = new OnClickListener() {
		public void onClick(View v) {
			int selectedIndex = (Integer)v.getTag();
			int oldIndex = mSelectedIndex;
			View oldTab = getChildAt(mSelectedIndex);
			if (oldTab != null) {
				if (mDisplaySelected)
					((TextView)oldTab).setTextColor(mDefaultTextColor);
				oldTab.setSelected(false);
			}
			View newTab = getChildAt(selectedIndex);
			if (newTab != null) {
				if (mDisplaySelected)
					((TextView)newTab).setTextColor(mSelectedTextColor);
				newTab.setSelected(true);
			}
			mSelectedIndex = selectedIndex;
			if(mTabChangeListener != null) 
				mTabChangeListener.onSelectedTabIndexChanged(selectedIndex, oldIndex);
		}
	};

}
