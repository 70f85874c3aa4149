package com.tortanor.music.view;

/**
 * Told by an AutoLoadAdapter how its page load goes, so that the list shows it.
 */
public interface ListViewStateListener {
	void showLoadingView();

	void hideLoadingView();

	void showRetryView();

	void onNetworkStateChange(boolean isAvailable);
}
