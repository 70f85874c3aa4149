/*
 * A frame that shows a gallery of recommended playlist covers with a row of dots marking the
 * selected one. When inflated from XML it registers a listener with OnlineServiceProvider and asks
 * for DEFAULT_COUNT playlists in the device language. While loading, a full-size default cover
 * lies over the panel; on success a GalleryAdapter is installed, the dots are rebuilt and the
 * overlay is removed. The adapter queues covers that are not yet cached and downloads them one
 * after another on a single background AsyncTask, refreshing the gallery after each success.
 * Measuring multiplies the frame size by the screen density into mWidth and mHeight, which getView
 * uses to scale covers.
 */
package com.tortanor.music.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.util.ImageManager;
import com.tortanor.music.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RecommendationFrame extends FrameLayout {

	/**
	 * Number of recommended playlists requested in startLoading.
	 */
	private static final int DEFAULT_COUNT = 5;
	private final String TAG = RecommendationFrame.class.getSimpleName();
	private final LayoutParams fillParentParams = new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	private Gallery mGallery;
	private LinearLayout mIndicatorLayout;
	/**
	 * Keeps the dots in step with the gallery selection; setIndicatorIndex ignores positions that
	 * have no dot.
	 */
	private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			setIndicatorIndex(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * Receives the recommendation load. onTaskBegin puts up the default-cover overlay; a failed
	 * load leaves it in place. On success the result must be non-null, since its size is read.
	 */
	private final TaskListener<List<PlayList>> mLoadRecommendationListener = new TaskListener<List<PlayList>>() {

		@Override
		public void onTaskBegin() {
			setDefaultCover();
		}

		@Override
		public void onTaskCancel() {
		}

		@Override
		public void onTaskComplete(boolean isSuccess, List<PlayList> result) {
			if (isSuccess) {
				// Dots start at index 0 to match the gallery's first item.
				initIndicatorLayout(0, result.size());
				Log.d(TAG, "Loading playlist OK size=" + result.size());
				GalleryAdapter galleryAdapter = new GalleryAdapter(getContext(),
						ImageManager.getInstance(), result);
				mGallery.setAdapter(galleryAdapter);
				// The overlay comes off only after the adapter is set, so the gallery is never
				// shown empty.
				removeDefaultCover();
			}
		}
	};
	private Drawable mDefaultCover;
	private float mDensity;
	/**
	 * Target cover size in pixels: recomputed from measure and size changes, or set directly
	 * through setImageWidth and setImageHeight.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Overlay shown during loading; null when no overlay is attached.
	 */
	private ImageView noPlaylistCover;

	public RecommendationFrame(Context context) {
		super(context);
		init(context);
	}

	public RecommendationFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecommendationFrame(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Density is read from the Activity's display when the context is an Activity, otherwise from
	 * the resources.
	 */
	private void init(Context context) {
		if (context instanceof Activity) {
			final Activity act = (Activity) context;
			DisplayMetrics dm = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(dm);
			mDensity = dm.density;
		} else {
			mDensity = getResources().getDisplayMetrics().density;
		}
		Log.d(TAG, "init,density=" + mDensity);
		mDefaultCover = getContext().getResources().getDrawable(
				R.drawable.default_pic_home);
		// The panel is inflated without a parent and then added to fill this frame.
		View panel = inflate(getContext(), R.layout.recommendation_panel, null);
		mGallery = (Gallery) panel.findViewById(R.id.gallery);
		mGallery.setOnItemSelectedListener(mOnItemSelectedListener);
		mIndicatorLayout = (LinearLayout) panel.findViewById(R.id.indicator);
		this.addView(panel, fillParentParams);
	}

	/**
	 * Loading starts only here, so a frame built in code through the constructors alone never
	 * requests playlists.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		startLoading();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		// Example: a width of 320 at density 1.5 gives mWidth 480.
		mWidth = (int) (wSize * mDensity);
		mHeight = (int) (hSize * mDensity);
		// The frame takes the spec sizes as they are, whatever the measure mode.
		setMeasuredDimension(wSize, hSize);
		// Rebinding the gallery views makes getView rescale covers to the new mWidth and mHeight.
		notifyGalleryChange();
	}

	private void notifyGalleryChange() {
		GalleryAdapter galleryAdapter = (GalleryAdapter) mGallery.getAdapter();
		if (galleryAdapter != null) {
			galleryAdapter.notifyDataSetChanged();
		}
	}

	private class GalleryAdapter extends AutoLoadAdapter<PlayList> {

		/**
		 * A concurrent queue, because items are added from getView and startLoadCover while
		 * doInBackground polls on the worker thread.
		 */
		private final Queue<PlayList> taskQueue = new ConcurrentLinkedQueue<PlayList>();
		/**
		 * Running download task, or null when idle; executeDownloadTask checks it so at most one
		 * task runs at a time.
		 */
		private DownloadTask mCurrentTask;

		private class DownloadTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				// Drains the queue, so items added while the task runs are handled in the same
				// loop. Failed downloads are dropped; getView queues them again when the item is
				// next drawn uncached.
				while (!taskQueue.isEmpty()) {
					PlayList playList = taskQueue.poll();
					boolean isSuccess = doAction(playList);
					Log.d(TAG, "download cover success=" + isSuccess);
					if (isSuccess) {
						// Each success triggers notifyDataSetChanged on the UI thread, so a newly
						// cached cover appears.
						this.publishProgress();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mCurrentTask = null;
				// A cover queued after the loop ended but before this point starts a new task.
				if (!taskQueue.isEmpty()) {
					executeDownloadTask();
				}
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				notifyDataSetChanged();
			}

		}

		public GalleryAdapter(Context context, ImageManager imageMgr,
				List<PlayList> objects) {
			super(context, imageMgr, objects);
			// Downloads begin as soon as the adapter is built, with every uncached item queued.
			startLoadCover();
		}

		private void startLoadCover() {
			int count = getCount();
			for (int idx = 0; idx < count; idx++) {
				PlayList item = getItem(idx);
				if (!isItemCached(item)) {
					taskQueue.add(item);
				}
			}
			executeDownloadTask();
		}

		private void executeDownloadTask() {
			if (mCurrentTask == null) {
				mCurrentTask = new DownloadTask();
				mCurrentTask.execute();
			}
		}

		/**
		 * Items match by equal non-empty cover links, so two playlists sharing one cover are
		 * queued once. An item with an empty link never counts as queued.
		 */
		private boolean isTaskInQueue(PlayList item) {
			boolean isExist = false;
			Iterator<PlayList> i = taskQueue.iterator();
			while (i.hasNext()) {
				PlayList element = i.next();
				String elementCoverLink = element.getCoverLink();
				String itemCoverLink = item.getCoverLink();
				if (!TextUtils.isEmpty(elementCoverLink)
						&& !TextUtils.isEmpty(itemCoverLink)
						&& elementCoverLink.equals(itemCoverLink)) {
					isExist = true;
					break;
				}
			}
			return isExist;
		}

		@Override
		public boolean doAction(final PlayList currentItem) {
			// A null item counts as a success with nothing downloaded.
			return currentItem != null ? mImageManager
					.downloadBitmap(currentItem.getCoverLink()) : true;
		}

		@Override
		public boolean isItemCached(PlayList item) {
			// A null item counts as cached, so it is never queued.
			return item != null ? mImageManager.isImageCacheValid(item
					.getCoverLink()) : true;
		}

		@Override
		public List<PlayList> loadMoreItem(int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PlayList item = getItem(position);
			if (convertView == null) {
				convertView = new ImageView(getContext());
			}
			Log.d(TAG, "mWidth=" + mWidth + ";mHeight=" + mHeight);
			Log.d(TAG, "coverLink:" + item.getCoverLink());
			// Cached covers are loaded and scaled. Uncached ones show the default cover and are
			// queued unless already waiting.
			if (isItemCached(item)) {
				Bitmap coverImage = mImageManager.loadBitmapFromUrl(item
						.getCoverLink());
				if (coverImage == null) {
					Log.d(TAG, "cover image is null");
				}
				// scaleBitmap returns null when the cover failed to load, which falls back to the
				// default cover.
				Bitmap reSizeCoverImage = scaleBitmap(coverImage, mWidth,
						mHeight);
				if (reSizeCoverImage != null) {
					convertView
							.setBackgroundDrawable(new BitmapDrawable(
									reSizeCoverImage));
				} else {
					convertView.setBackgroundDrawable(mDefaultCover);
				}
			} else {
				// The queue check stops repeated getView calls from queuing the same pending cover
				// twice.
				if (!isTaskInQueue(item)) {
					Log.d(TAG,
							"Download cover again,cover link="
									+ item.getCoverLink());
					taskQueue.add(item);
					executeDownloadTask();
				}
				convertView.setBackgroundDrawable(mDefaultCover);
			}
			// The item is stored as the view tag, so an item click listener can read the PlayList
			// from the view.
			convertView.setTag(item);
			return convertView;
		}
	}

	/**
	 * Out-of-range indexes are ignored; with one playlist there are no dots, so every index
	 * returns early.
	 */
	private void setIndicatorIndex(final int index) {
		int count = mIndicatorLayout.getChildCount();
		if (index < 0 || index >= count)
			return;
		for (int idx = 0; idx < count; idx++) {
			View indicator = mIndicatorLayout.getChildAt(idx);
			if (idx == index) {
				indicator.setSelected(true);
			} else {
				indicator.setSelected(false);
			}
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		mGallery.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Same density scaling as onMeasure, applied after a layout size change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = (int) (w * mDensity);
		mHeight = (int) (h * mDensity);
	}

	private void clearIndicator() {
		mIndicatorLayout.removeAllViews();
	}

	/**
	 * Dots appear only for more than one playlist; each dot is 12 by 12 pixels, not scaled by
	 * density.
	 */
	private void initIndicatorLayout(int index, int size) {
		clearIndicator();
		if (size > 1) {// show indicator for multiply playlist
			mIndicatorLayout.setVisibility(View.VISIBLE);
			mIndicatorLayout.bringToFront();
			for (int idx = 0; idx < size; idx++) {
				Button indicator = new Button(getContext());
				indicator.setLayoutParams(new LinearLayout.LayoutParams(12, 12));
				indicator
						.setBackgroundResource(R.drawable.selector_indicator);
				mIndicatorLayout.addView(indicator);
				if (index == idx) {
					indicator.setSelected(true);
				} else {
					indicator.setSelected(false);
				}
			}
		} else {
			mIndicatorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is set before the request so the load callbacks reach
	 * mLoadRecommendationListener; the language is the default locale's language code.
	 */
	private void startLoading() {
		OnlineServiceProvider onlineServiceProvider = OnlineServiceProvider
				.getInstance(getContext());
		onlineServiceProvider
				.setLoadRecommendationTaskListener(mLoadRecommendationListener);
		onlineServiceProvider.getRecommendationPlayList(Locale.getDefault()
				.getLanguage(), DEFAULT_COUNT);
	}

	private void removeDefaultCover() {
		if (noPlaylistCover != null) {
			this.removeView(noPlaylistCover);
			noPlaylistCover = null;
		}
	}

	/**
	 * Added after the panel, so the overlay is drawn on top of the gallery until
	 * removeDefaultCover takes it off.
	 */
	private void setDefaultCover() {
		noPlaylistCover = new ImageView(getContext());
		noPlaylistCover.setBackgroundDrawable(mDefaultCover);
		this.addView(noPlaylistCover, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * The next onMeasure or onSizeChanged overwrites this value.
	 */
	public void setImageWidth(final int width) {
		Log.d(TAG, "width=" + width);
		mWidth = width;
	}

	public void setImageHeight(final int height) {
		Log.d(TAG, "height=" + height);
		mHeight = height;
	}

	/**
	 * Scales only when both targets are positive and both dimensions differ; for example, a
	 * 480x300 bitmap with target 480x320 is returned unscaled because the widths match. A null
	 * bitmap gives null.
	 */
	private Bitmap scaleBitmap(Bitmap org, int newWidth, int newHeight) {
		Bitmap newBitmap = null;
		if (org != null) {
			int width = org.getWidth();
			int height = org.getHeight();
			if (newWidth > 0 && newHeight > 0 && width != newWidth
					&& height != newHeight) {
				newBitmap = Bitmap.createScaledBitmap(org, newWidth, newHeight,
						false);
			} else {
				newBitmap = org;
			}
		}
		return newBitmap;
	}
}
