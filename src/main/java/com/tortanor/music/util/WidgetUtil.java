/*
 * Sees through the HeaderViewListAdapter that ListView wraps around its adapter once headers or
 * footers exist: the wrapped adapter and header count, otherwise the adapter and 0.
 */
package com.tortanor.music.util;

import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;

public class WidgetUtil {

	public static Adapter getActualAdapter(Adapter adapter) {
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter)
				.getWrappedAdapter() : adapter;
	}

	public static int getListViewHeaderCount(Adapter adapter) {
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter)
				.getHeadersCount() : 0;
	}
}
