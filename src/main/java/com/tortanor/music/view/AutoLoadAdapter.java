/*
 * A list adapter base that pages in more items and fetches per-item images in the background. A
 * scroll handler calls startLoadMore, which runs one LoadMoreTask at a time. That task runs the
 * subclass's loadMoreItem off the UI thread, appends the result, refreshes the adapter and sets
 * mHasMoreData from the page size. Images go through one shared queue: initLoadImageQueue or
 * enqueTask fills it, and startImageTaskQueue starts a LoadImageTask that drains it through
 * doAction, refreshing after each item. A ListViewStateListener, when set, is told about loading,
 * retry and network state.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.tortanor.music.core.BaseArrayAdapter;
import com.tortanor.music.util.ImageManager;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AutoLoadAdapter<T> extends BaseArrayAdapter<T> {
    private LoadMoreTask mLoadMoreTask;
    private LoadImageTask mLoadImageTask;
    /**
     * True from LoadMoreTask.onPreExecute until that task finishes or is cancelled; startLoadMore
     * reads it to refuse overlapping loads.
     */
    private boolean isLoadingMore;
    private ListViewStateListener mListViewStateListener;
    /**
     * Static, so setItemCountPerPage changes the page size for every AutoLoadAdapter instance,
     * including ones already built.
     */
    public static int ITEM_COUNT_PER_PAGE = 20;
    /**
     * Shared by every LoadImageTask this adapter starts. It is a ConcurrentLinkedQueue, so the UI
     * thread can add items while the worker thread polls.
     */
    private final Queue<T> mLoadImageTaskQueue = new ConcurrentLinkedQueue<T>();
    /**
     * Starts true. The constructor clears it for a short first page, and each load-more result
     * sets it again.
     */
    private boolean mHasMoreData = true;

    private final String TAG = AutoLoadAdapter.class.getSimpleName();
    public final ImageManager mImageManager;

    public AutoLoadAdapter(Context context, ImageManager imageManager, List<T> list) {
        super(context, 0, list);
        mImageManager = imageManager;

        // A first page smaller than a full page means the source is exhausted: 12 items with a
        // page size of 20 turns further loading off. A null list leaves mHasMoreData true.
        if (list != null && list.size() < getItemCountPerPage()) {
            setHasMoreData(false);
        }
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.mHasMoreData = hasMoreData;
    }

    /*
     * Replace the OLD element, no need its position
     */
    public void updateItem(T item) {
        if (item != null) {
            int itemCount = getCount();
            T current = null;
            boolean isFound = false;
            // The loop stops at the first element equal to item, so remove is expected to take out
            // that element at index i. insert then puts the new object back at i, keeping its
            // position.
            for (int i = 0; i < itemCount; i++) {
                current = getItem(i);
                if (current.equals(item)) {
                    isFound = true;
                    remove(item);
                    insert(item, i);
                    break;
                }
            }

            if (isFound) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * newItem is appended at the end of the list, not placed at oldItem's former index.
     */
    public void replaceItem(T oldItem, T newItem) {
        if (oldItem != null && newItem != null) {
            remove(oldItem);
            add(newItem);
            notifyDataSetChanged();
        }
    }

    /*
     * Replace the element in the position, if position is out of range, NO
     * update action
     */
    public void updateItemAt(T item, int position) {
        if (item == null || position < 0 || position >= getCount()) {
            return;
        }

        T specifiedItem = getItem(position);
        remove(specifiedItem);
        insert(item, position);
    }

    /**
     * The scroll arguments are not used here; the answer is only the flag kept by the constructor
     * and LoadMoreTask.
     */
    public boolean hasMoreData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return mHasMoreData;
    }

    /**
     * Called on a background thread. A null return is treated as a failure: the retry view is
     * shown and further loading stops.
     */
    public abstract List<T> loadMoreItem(int firstVisibleItem, int visibleItemCount, int totalItemCount);

    /**
     * Called on the image worker thread for each queued item. The worker ignores the result and
     * refreshes the adapter after every call.
     */
    public abstract boolean doAction(T currentItem);

    public abstract boolean isItemCached(T currentItem);

    public void setListViewStateListener(ListViewStateListener listener) {
        this.mListViewStateListener = listener;
    }

    public int getItemCountPerPage() {
        return ITEM_COUNT_PER_PAGE;
    }

    public void setItemCountPerPage(int count) {
        ITEM_COUNT_PER_PAGE = count;
    }

    public Bitmap loadImage(String iconUrl) {
        Bitmap bitmap = mImageManager.loadBitmapFromUrl(iconUrl);
        return bitmap;
    }

    /**
     * Each call starts a new task on the same queue, and the newest task replaces mLoadImageTask.
     * A task ends once the queue is empty, so items enqueued after that need another call.
     */
    public void startImageTaskQueue() {
        mLoadImageTask = new LoadImageTask();
        mLoadImageTask.execute(new Queue[] { mLoadImageTaskQueue });
    }

    private void showLoadingView() {
        if (mListViewStateListener != null) {
            mListViewStateListener.showLoadingView();
        }
    }

    private void hideLoadingView() {
        if (mListViewStateListener != null) {
            mListViewStateListener.hideLoadingView();
        }
    }

    private void showRetryView() {
        if (mListViewStateListener != null) {
            mListViewStateListener.showRetryView();
        }
    }

    private void notifyNetworkStateChange(boolean isAvailable) {
        if (mListViewStateListener != null) {
            mListViewStateListener.onNetworkStateChange(isAvailable);
        }
    }

    private void refreshAdapter() {
        notifyDataSetChanged();
    }

    public void initLoadImageQueue(int firstVisibleItem, int visibleItemCount) {
        int itemCount = getCount();
        T dataItem = null;
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
            // Skip positions beyond the items currently held by the adapter
            if (i < itemCount) {
                dataItem = getItem(i);
                if (!isItemCached(dataItem)) {
                    enqueTask(dataItem);
                }
            }
        }
    }

    /**
     * Runs only when no load is in flight and more data is expected. The mLoadMoreTask null check
     * also stops a second task from starting before the first one clears itself.
     */
    public void startLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!isLoadingMore() && hasMoreData(firstVisibleItem, visibleItemCount, totalItemCount)) {
            if (mLoadMoreTask == null) {
                mLoadMoreTask = new LoadMoreTask(firstVisibleItem, visibleItemCount, totalItemCount);
                mLoadMoreTask.execute();
            }
        }
    }

    public void enqueTask(T t) {
        mLoadImageTaskQueue.add(t);
    }

    public void clearImageTaskQueue() {
        mLoadImageTaskQueue.clear();
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, List<T>> {
        private final int mFirstVisibleItem;
        private final int mVisibleItemCount;
        private final int mTotalItemCount;

        public LoadMoreTask(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            mTotalItemCount = totalItemCount;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the flag is already set if
            // startLoadMore is called again.
            isLoadingMore = true;
            showLoadingView();
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            List<T> moreItemList = loadMoreItem(mFirstVisibleItem, mVisibleItemCount, mTotalItemCount);
            return moreItemList;
        }

        @Override
        protected void onCancelled() {
            isLoadingMore = false;
            mLoadMoreTask = null;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<T> moreList) {
            /* Hide the loading item */
            hideLoadingView();

            // Items are appended before the page-size check, so a short final page is still shown.
            mergeListData(moreList);
            refreshAdapter();

            // On a null result the retry view is shown, and the listener learns whether any
            // network is connected.
            if (moreList == null) {
                boolean isNetworkAvailable = isNetworkAvailable(getContext());
                showRetryView();
                notifyNetworkStateChange(isNetworkAvailable);
                // There is the problem of Network, here we suppose there is
                // NO more date
                setHasMoreData(false);
            } else if (moreList.size() < getItemCountPerPage()) {
                // A partial page ends paging. With a page size of 20, 19 new items stop further
                // loads, while exactly 20 keep paging on.
                setHasMoreData(false);
            } else {
                setHasMoreData(true);
            }

            // Cleared last, so a new load can begin only after this page is merged and
            // mHasMoreData is set.
            isLoadingMore = false;
            mLoadMoreTask = null;
        }

    }

    /**
     * Adds the items in order through add; a null list adds nothing.
     */
    private void mergeListData(List<T> moreDataList) {
        if (moreDataList != null) {
            int moreDataSize = moreDataList.size();
            for (int i = 0; i < moreDataSize; i++) {
                this.add(moreDataList.get(i));
            }
        }

    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    private class LoadImageTask extends AsyncTask<Queue<T>, T, Void> {

        protected Void doInBackground(Queue<T>... queueList) {
            // Load the icon
            Queue<T> taskQueue = queueList[0];
            if (taskQueue != null) {
                T taskData;
                // Cancellation is checked once per item, so after cancel the loop exits when the
                // current item is done.
                while (!taskQueue.isEmpty() && !this.isCancelled()) {
                    taskData = taskQueue.poll();
                    doAction(taskData);
                    // Published even when doAction fails; onProgressUpdate then refreshes the
                    // adapter on the UI thread.
                    this.publishProgress(taskData);
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // A task started earlier can finish after a newer one is assigned; only the current
            // task clears the field.
            if (mLoadImageTask == this) {
                mLoadImageTask = null;
            }
            super.onPostExecute(result);
        }

        protected void onCancelled() {
            if (mLoadImageTask == this) {
                mLoadImageTask = null;
            }
            super.onCancelled();
        }

        protected void onProgressUpdate(T... values) {
            refreshAdapter();
            super.onProgressUpdate(values);
        }
    }

    public void stopImageTaskQueue() {
        if (mLoadImageTask != null) {
            // cancel(false) does not interrupt a running doAction. onCancelled later clears
            // mLoadImageTask, unless a newer task has taken its place.
            mLoadImageTask.cancel(false);
        }
    }

    /**
     * Returns true if any network reported by ConnectivityManager is connected. A missing service
     * or a null array gives false.
     */
    public boolean isNetworkAvailable(Context ctx) {

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo[] netinfo = cm.getAllNetworkInfo();

        if (netinfo == null)
            return false;

        for (int i = 0; i < netinfo.length; i++) {
            if (netinfo[i].isConnected())
                return true;
        }
        return false;
    }

}
