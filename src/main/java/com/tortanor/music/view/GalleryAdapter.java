/*
 * Shows playlist covers in a gallery, using AutoLoadAdapter for its item list, image manager and
 * cache checks. At construction every playlist without a valid cached cover is queued, and one
 * DownloadTask downloads those covers in the background. Each successful download triggers
 * notifyDataSetChanged, so getView redraws and picks up the cached bitmap. A row without a cached
 * cover shows the default drawable.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.util.ImageManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GalleryAdapter extends AutoLoadAdapter<PlayList> {

    private final LayoutInflater mInflater;
    private final Drawable mDefaultCover;

    private DownloadTask mCurrentTask;
    /**
     * Separate from the base class's image queue; only startLoadCover fills it and only
     * DownloadTask drains it.
     */
    private final Queue<PlayList> taskQueue = new LinkedList<PlayList>();

    public GalleryAdapter(Context context, ImageManager imageManager, List<PlayList> list) {
        super(context, imageManager, list);

        startLoadCover();

        mInflater = LayoutInflater.from(context);
        mDefaultCover = context.getResources().getDrawable(R.drawable.default_pic_home);
    }

    /**
     * Does nothing while a task is running. Covers for items added later are queued only by a
     * later call, after mCurrentTask is cleared.
     */
    private void startLoadCover() {
        if (mCurrentTask == null) {
            int count = getCount();
            PlayList current = null;
            for (int i = 0; i < count; i++) {
                current = getItem(i);
                if (!isItemCached(current)) {
                    taskQueue.add(current);
                }
            }
            mCurrentTask = new DownloadTask();
            mCurrentTask.execute();
        }
    }

    @Override
    public boolean doAction(PlayList currentItem) {
        // A null playlist counts as done, so nothing is downloaded for it and the loop moves on.
        return currentItem != null ? mImageManager.downloadBitmap(currentItem.getCoverLink()) : true;
    }

    @Override
    public boolean isItemCached(PlayList currentItem) {
        return currentItem != null ? mImageManager.isImageCacheValid(currentItem.getCoverLink()) : true;
    }

    /**
     * If startLoadMore is ever called, this null return makes the base class show the retry view
     * and stop further loading.
     */
    @Override
    public List<PlayList> loadMoreItem(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No MORE data loading needed
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayList item = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recommendation_item, null);
        }

        final ImageView itemImageView = (ImageView) convertView.findViewById(R.id.item);
        final Bitmap cover;
        if (isItemCached(item)) {
            cover = mImageManager.loadBitmapFromUrl(item.getCoverLink());
            itemImageView.setBackgroundDrawable(new BitmapDrawable(cover));
        } else {
            itemImageView.setBackgroundDrawable(mDefaultCover);
        }
        return convertView;
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (!taskQueue.isEmpty()) {
                PlayList playList = taskQueue.poll();
                boolean success = doAction(playList);
                // Only successful downloads refresh the view; a cover that failed keeps the
                // default drawable.
                if (success) {
                    this.publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mCurrentTask = null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            notifyDataSetChanged();
        }
    }
}
