/*
 * Adapts a download cursor into a flat list that shows one of two groups: group 0 holds downloads
 * still in progress, group 1 holds finished ones. init walks the whole cursor once and records,
 * for each row, its cursor position and a DownloadMusicInfo built from it, placing it in one of
 * two lists by status. The view methods move the cursor to a child's stored position before
 * reading it. groupPosition, set by expandGroup, picks which group getCount, getItemId and getView
 * serve. A content observer on the cursor requeries it, rebuilds both lists and notifies the
 * observers kept in mObservers.
 */
package com.tortanor.music.download;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortanor.music.model.DownloadMusicInfo;
import com.tortanor.music.model.Song;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.DownloadItem;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadAdapter extends BaseAdapter {
    private static final String TAG = DownloadAdapter.class.getSimpleName();

    private Context mContext;
    private Cursor mDownloadCursor;
    /**
     * Column indices are resolved once in the constructor and reused for every row read.
     */
    private int mIdIndex;
    private int mTitleIndex;
    private int mLinkIndex;
    private int mFilePathIndex;
    private int mStatusIndex;
    private int mCurrentBytesIndex;
    private int mTotalBytesIndex;
    private int mControlIndex;
    private int mArtistIndex;
    private int mAlbumIndex;
    /**
     * Selected group, 0 for downloading and 1 for downloaded; it starts at 0 and changes only
     * through expandGroup.
     */
    private int groupPosition;

    private ArrayList<DownloadInfo> downloadingInfos;
    private ArrayList<DownloadInfo> downloadedInfos;
    /**
     * Filled by this class's own registerDataSetObserver and notified only by refreshData.
     */
    private Vector<DataSetObserver> mObservers;

    /**
     * position is the row index in the cursor, so it is valid only for the cursor contents it was
     * read from; refreshData rebuilds both lists after each requery.
     */
    private static class DownloadInfo {
        public int position;
        public DownloadMusicInfo info;
    }

    /**
     * The Handler binds to the looper of the thread that builds the adapter, so onChange and the
     * refresh it starts run on that thread.
     */
    private class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshData();
        }
    }

    public DownloadAdapter(Context context, Cursor cursor) {
        super();
        mContext = context;
        mDownloadCursor = cursor;
        downloadingInfos = new ArrayList<DownloadInfo>();
        downloadedInfos = new ArrayList<DownloadInfo>();

        mIdIndex = cursor.getColumnIndexOrThrow("_id");
        mTitleIndex = cursor.getColumnIndexOrThrow("title");
        // These two columns are looked up without throwing, so their index is -1 when the cursor
        // lacks them, and they then read as null. All other columns are required.
        mArtistIndex = cursor.getColumnIndex("description");
        mAlbumIndex = cursor.getColumnIndex("notificationextras");
        mLinkIndex = cursor.getColumnIndexOrThrow("uri");
        mFilePathIndex = cursor.getColumnIndexOrThrow("_data");
        mStatusIndex = cursor.getColumnIndexOrThrow("status");
        mCurrentBytesIndex = cursor.getColumnIndexOrThrow("current_bytes");
        mTotalBytesIndex = cursor.getColumnIndexOrThrow("total_bytes");
        mControlIndex = cursor.getColumnIndexOrThrow("control");
        mObservers = new Vector<DataSetObserver>();

        mDownloadCursor.registerContentObserver(new ChangeObserver());
        init();
    }

    /**
     * Observers go into the local Vector rather than to BaseAdapter, so only the loop in
     * refreshData reaches them.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Fixed at two groups, 0 for downloading and 1 for downloaded; any other index has no
     * children.
     */
    public int getGroupCount() {
        return 2;
    }

    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            return downloadingInfos.size();
        } else if (groupPosition == 1) {
            return downloadedInfos.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getCount() {
        return getChildrenCount(groupPosition);
    }

    public Object getGroup(int groupPosition) {
        return (groupPosition == 1) ? downloadedInfos : downloadingInfos;
    }

    /**
     * Rows are read straight from the cursor in getView instead of being returned here.
     */
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        // Returns the _id column of the child's row, or 0 when the child index is past the group's
        // end or the cursor is closed.
        return (moveCursorToChildPosition(groupPosition, pos)) ? getLong(mIdIndex) : 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = new DownloadItem(mContext);
        }
        // The displayed number is 1-based, so child 0 shows as 1.
        if (moveCursorToChildPosition(groupPosition, position)) {
            ((DownloadItem) convertView).setPosition(position+1);
            ((DownloadItem) convertView).setDownloadMusicInfo(cursorToDownloadMusicInfo(mDownloadCursor));
        }
        return convertView;
    }

    /**
     * Returns null for a null or closed cursor; otherwise it reads the current row, so the cursor
     * must already be positioned on the wanted row.
     */
    private DownloadMusicInfo cursorToDownloadMusicInfo(Cursor c) {
        DownloadMusicInfo info = null;

        if (null != c && !c.isClosed()) {
            info = new DownloadMusicInfo();
            info.setDownloadId(c.getLong(mIdIndex));
            info.setTitle(c.getString(mTitleIndex));
            info.setArtist(mArtistIndex != -1 ? c.getString(mArtistIndex) : null);
            info.setAlbum(mAlbumIndex != -1 ? c.getString(mAlbumIndex) : null);
            info.setLink(c.getString(mLinkIndex));
            info.setFilePath(c.getString(mFilePathIndex));
            info.setStatus(c.getInt(mStatusIndex));
            info.setCurrentBytes(c.getLong(mCurrentBytesIndex));
            info.setTotalBytes(c.getLong(mTotalBytesIndex));
            info.setControl(c.getInt(mControlIndex));
        }
        return info;
    }

    public boolean isEmpty() {
        if (mDownloadCursor.isClosed() || getCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void init() {
        downloadedInfos.clear();
        downloadingInfos.clear();

        // An empty cursor leaves both lists cleared. Rows are split by status alone:
        // Downloads.isStatusSuccess sends a row to the downloaded list, and every other status
        // goes to the downloading list.
        if (!mDownloadCursor.moveToFirst() || mDownloadCursor.getCount() <= 0) {
            return;
        }
        while (!mDownloadCursor.isAfterLast()) {
            int status = mDownloadCursor.getInt(mStatusIndex);
            int cursorPosition = mDownloadCursor.getPosition();

            DownloadMusicInfo info = cursorToDownloadMusicInfo(mDownloadCursor);
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.position = cursorPosition;
            downloadInfo.info = info;

            if (Downloads.isStatusSuccess(status)) {
                downloadedInfos.add(downloadInfo);
            } else {
                downloadingInfos.add(downloadInfo);
            }
            mDownloadCursor.moveToNext();
        }
    }

    /**
     * Maps a child index within a group to its stored cursor row. Example: if the downloaded rows
     * sit at cursor positions 1 and 4, child 1 of group 1 moves the cursor to position 4. An
     * out-of-range child, an unknown group or a closed cursor returns false without moving the
     * cursor.
     */
    public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
        Log.d(TAG, "moveCursor groupPosition = " + groupPosition
                + ",childPosition = " + childPosition);
        if (mDownloadCursor.isClosed()) {
            return false;
        }

        if (groupPosition == 0) {
            if (downloadingInfos.size() > childPosition) {
                int pos = downloadingInfos.get(childPosition).position;
                return mDownloadCursor.moveToPosition(pos);
            }
        } else if (groupPosition == 1) {
            if (downloadedInfos.size() > childPosition) {
                int pos = downloadedInfos.get(childPosition).position;
                return mDownloadCursor.moveToPosition(pos);
            }
        }
        return false;
    }

    int getInt(int columnIndex) {
        return mDownloadCursor.getInt(columnIndex);
    }

    long getLong(int columnIndex) {
        return mDownloadCursor.getLong(columnIndex);
    }

    String getString(int colIndex) {
        return mDownloadCursor.getString(colIndex);
    }

    /**
     * Does nothing once the cursor is closed. After requery the old positions may point at
     * different rows, so init rebuilds both lists before the observers are told.
     */
    void refreshData() {
        if (mDownloadCursor.isClosed()) {
            return;
        }
        mDownloadCursor.requery();
        init();
        for (DataSetObserver o : mObservers) {
            o.onChanged();
        }
    }

    /**
     * Treats the packed value as a plain child index of the current group, and the int cast
     * truncates values beyond the int range.
     */
    public boolean moveCursorToPackedChildPosition(long pos) {
        return moveCursorToChildPosition(groupPosition, (int) pos);
    }

    /**
     * Scans from the first row for the row with this _id and returns 1 if it is downloaded, 0 if
     * it is downloading, or -1 when no row has that id. The cursor is left on the found row or
     * after the last row.
     */
    public int groupFromChildId(long id) {
        int position = -1;
        mDownloadCursor.moveToFirst();
        while (!mDownloadCursor.isAfterLast()) {
            long childId = getLong(mIdIndex);
            if (childId == id) {
                int pos = mDownloadCursor.getPosition();
                if (isInGroupDownloaded(pos)) {
                    return 1;
                } else if (isInGroupDownloading(pos)) {
                    return 0;
                }
            }
            mDownloadCursor.moveToNext();
        }
        return position;
    }

    private boolean isInGroupDownloaded(int pos) {
        boolean ret = false;
        for (int i = 0; i < downloadedInfos.size(); i++) {
            if (pos == downloadedInfos.get(i).position) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private boolean isInGroupDownloading(int pos) {
        boolean ret = false;
        for (int i = 0; i < downloadingInfos.size(); i++) {
            if (pos == downloadingInfos.get(i).position) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public Song[] getAllSongs() {
        // Holds only downloaded entries, in cursor order, matching the indices of
        // getPlaySongPositionById.
        Song[] songs = new Song[downloadedInfos.size()];
        // Each element is the DownloadMusicInfo object built by init, stored as a Song.
        for (int i = 0; i < songs.length; i++) {
            songs[i] = downloadedInfos.get(i).info;
        }
        return songs;
    }

    /**
     * Returns an index into the array from getAllSongs, or -1 when the id is not among the
     * downloaded entries, so in-progress downloads are never found here.
     */
    public int getPlaySongPositionById(long id) {
        int position = -1;
        for (int i = 0; i < downloadedInfos.size(); i++) {
            if (id == downloadedInfos.get(i).info.getDownloadId()) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Switches the served group and reloads, which requeries the cursor and notifies observers
     * even when the group is unchanged.
     */
    public void expandGroup(int groupPostion) {
        groupPosition = groupPostion;
        refreshData();
    }

    /**
     * Searches the downloaded entries before the downloading ones, and returns null when neither
     * list holds the id.
     */
    public DownloadMusicInfo getDownloadInfoById(long id) {
        for (int i = 0; i < downloadedInfos.size(); i++) {
            if (id == downloadedInfos.get(i).info.getDownloadId()) {
                return downloadedInfos.get(i).info;
            }
        }
        for (int i = 0; i < downloadingInfos.size(); i++) {
            if (id == downloadingInfos.get(i).info.getDownloadId()) {
                return downloadingInfos.get(i).info;
            }
        }
        return null;
    }
}
