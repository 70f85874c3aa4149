/*
 * Drives paging and image loading for an AutoLoadAdapter from the list's scroll callbacks.
 * setAdapter registers the list as the adapter's ListViewStateListener, so the adapter toggles the
 * footer through showLoadingView, hideLoadingView and showRetryView. onScroll asks for the next
 * page whenever the last item is in view and, unless the list is flinging, queues the images of
 * the visible rows; a fling stops that queue, and returning to idle queues the rows then in view.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;

/**
 * A ListView that asks its AutoLoadAdapter for the next page when the end is reached, has the
 * covers of the rows in view loaded when scrolling stops, and shows the loading or retry footer.
 */
public class AutoLoadListView extends ListView implements ListViewStateListener,
		AbsListView.OnScrollListener {
	/**
	 * Null when the adapter set is no AutoLoadAdapter; scroll handling and retry then do nothing.
	 */
	private AutoLoadAdapter<?> mAdapter;
	private FrameLayout mFooter;
	private View mLoadingView;
	private TextView mRetryView;
	private int mScrollState = SCROLL_STATE_IDLE;
	/**
	 * Key "first/visible/count" of the last image queue started, so repeated onScroll calls for
	 * the same window don't restart it; clearing it forces a new queue.
	 */
	private String mQueued = "";

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	/**
	 * Adds the layout as the "loading more" footer, once; it shows only while a page loads.
	 */
	public void addLoadingView(int layoutResId) {
		// A second call keeps the first footer.
		if (mFooter != null) {
			return;
		}
		mFooter = new FrameLayout(getContext());
		mLoadingView = inflate(getContext(), layoutResId, null);
		mLoadingView.setVisibility(GONE);
		mFooter.addView(mLoadingView);
		mRetryView = new TextView(getContext());
		mRetryView.setText(R.string.mobosquare_retry);
		mRetryView.setVisibility(GONE);
		mRetryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter != null) {
					// Retry re-arms paging and loads from the end of the current items, passed as
					// if every current row were in view.
					mAdapter.setHasMoreData(true);
					mAdapter.startLoadMore(0, mAdapter.getCount(), mAdapter.getCount());
				}
			}
		});
		mFooter.addView(mRetryView);
		// Added with no data and not selectable.
		addFooterView(mFooter, null, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof AutoLoadAdapter ? (AutoLoadAdapter<?>) adapter : null;
		if (mAdapter != null) {
			mAdapter.setListViewStateListener(this);
		}
		// A new adapter gets its first image queue even when its window key matches the old
		// adapter's.
		mQueued = "";
		super.setAdapter(adapter);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mAdapter == null || visibleItemCount == 0) {
			return;
		}
		// Positions handed on count the adapter's items only, without header and footer.
		int count = mAdapter.getCount();
		// With one header, firstVisibleItem 3, visibleItemCount 5 and 20 items: first 2, visible
		// min(20, 7) - 2 = 5; with a footer in view at firstVisibleItem 17, visible is min(20, 21)
		// - 16 = 4.
		int first = Math.max(0, firstVisibleItem - getHeaderViewsCount());
		int visible = Math.max(0, Math.min(count, firstVisibleItem + visibleItemCount - getHeaderViewsCount()) - first);
		// True while the last adapter row is in view, so startLoadMore is called again on every
		// scroll callback there.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount()) {
			mAdapter.startLoadMore(first, visible, count);
		}
		String queued = first + "/" + visible + "/" + count;
		// During a fling the key stays unchanged, so the window is queued once scrolling settles.
		if (mScrollState != SCROLL_STATE_FLING && !queued.equals(mQueued)) {
			mQueued = queued;
			mAdapter.initLoadImageQueue(first, visible);
			mAdapter.startImageTaskQueue();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mAdapter != null && scrollState == SCROLL_STATE_FLING) {
			mAdapter.stopImageTaskQueue();
		} else if (scrollState == SCROLL_STATE_IDLE) {
			// Clearing the key and replaying onScroll with the current positions queues the rows
			// left in view after a fling.
			mQueued = "";
			onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
		}
	}

	@Override
	public void showLoadingView() {
		showFooter(mLoadingView);
	}

	@Override
	public void hideLoadingView() {
		showFooter(null);
	}

	@Override
	public void showRetryView() {
		showFooter(mRetryView);
	}

	@Override
	public void onNetworkStateChange(boolean isAvailable) {
		if (mRetryView != null) {
			// Offline, the retry footer shows the network error text instead.
			mRetryView.setText(isAvailable ? R.string.mobosquare_retry : R.string.mobosquare_network_error_msg);
		}
	}

	private void showFooter(View shown) {
		// Before addLoadingView the footer views don't exist and calls are ignored; at most one of
		// the two views is visible.
		if (mFooter != null) {
			mLoadingView.setVisibility(shown == mLoadingView ? VISIBLE : GONE);
			mRetryView.setVisibility(shown == mRetryView ? VISIBLE : GONE);
		}
	}
}
