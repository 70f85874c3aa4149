/*
 * Finds supported audio files (mp3, mp4 and ogg, judged by suffix) and records each one as a local
 * song in the database through TableManager, optionally tagging it with a playlist id. A scan
 * starts from one folder, from the external storage root, or from the parent folders of audio
 * known to the MediaStore. It runs in a single ScanTask at a time on an AsyncTask background
 * thread, walking folders breadth-first and skipping any folder that holds a .nomedia file. Each
 * file's tags are read with the ID3v2.3 parser, then ID3v1, then the file name. The registered
 * listener hears begin, each song, completion or cancel from the AsyncTask's main-thread hooks,
 * while cancelScan only sets a flag that the loop polls.
 */
package com.tortanor.music.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tortanor.music.database.TableManager;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.StorageUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MediaScanner {
    private final String TAG = MediaScanner.class.getSimpleName();
    public static final String MP3 = "mp3";
    public static final String MP4 = "mp4";
    public static final String OGG = "ogg";
    /**
     * Marker file name: a folder containing it is skipped together with everything below it,
     * because its subfolders are never queued.
     */
    private static final String FILE_NAME_NO_MEDIA = ".nomedia";
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static MediaScanner sInstance;
    private MediaScanListener mMediaScanListener;
    /**
     * Set by cancelScan on the caller's thread and read by the background loop, hence volatile; it
     * is reset in onPreExecute, onPostExecute and onCancelled.
     */
    private volatile boolean requireCancel;
    private final Context mContext;
    /**
     * Non-null from scanFoldersIntoPlaylist until onPostExecute or onCancelled clears it;
     * isScanning reports this, and it also blocks a second scan.
     */
    private ScanTask mCurrentTask;

    /**
     * onScanning fires once per stored song, in the order the walk finds them.
     */
    public static interface MediaScanListener {
        public void onScanning(File file, Song scanedSong);

        public void onScanBegin(List<File> mediaFolders);

        public void onScanComplete(List<Song> scanedSongs);

        public void onScanCancel();
    }

    /**
     * Asks the MediaStore for the file path of every external audio entry and collects each parent
     * folder once, in order of first appearance; for example, two songs in /music/a and one in
     * /music/b give [/music/a, /music/b]. A null cursor yields an empty list.
     */
    public List<String> getScanFolders() {
        List<String> mediaFolders = new ArrayList<String>();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String songPath = cursor.getString(0);
                File songFile = new File(songPath);
                String parentPath = songFile.getParent();
                if (!mediaFolders.contains(parentPath)) {
                    mediaFolders.add(parentPath);
                }
            }
            cursor.close();
        }
        return mediaFolders;
    }

    public void setMediaScanListener(MediaScanListener mediaScanListener) {
        mMediaScanListener = mediaScanListener;
    }

    public static MediaScanner getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaScanner(context);
        }

        return sInstance;
    }

    private MediaScanner(Context context) {
        mContext = context;
    }

    /**
     * Scans its queued folders on the background thread, storing each media file and publishing it
     * as progress, then deletes database rows whose files are gone.
     */
    private class ScanTask extends AsyncTask<Void, Song, List<Song>> {

        /**
         * Reported to onScanBegin; the list constructor stores the caller's list itself rather
         * than a copy.
         */
        private List<File> mFolders = new ArrayList<File>();
        /**
         * Work queue for the breadth-first walk; subfolders are appended as they are met.
         */
        private final Queue<File> mScanQueue = new LinkedList<File>();
        private final PlayList mPlayList;
        private File mCurrentFile;

        public ScanTask(File folder, PlayList playList) {
            mPlayList = playList;
            if (folder != null) {
                mScanQueue.add(folder);
                mFolders.add(folder);
            }
        }

        /**
         * A null list leaves both the queue and mFolders empty, so the walk ends at once and only
         * the pruning step runs.
         */
        public ScanTask(List<File> folders, PlayList playList) {
            mPlayList = playList;
            if (folders != null) {
                for (File current : folders) {
                    mScanQueue.add(current);
                    Log.d(TAG, "media folder : " + current);
                }
                mFolders = folders;
            }
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            List<Song> scanResult = new ArrayList<Song>();
            while (!mScanQueue.isEmpty()) {
                File currentFolder = mScanQueue.poll();
                // Queued entries that are not directories, such as a path that no longer exists,
                // are skipped.
                if (!currentFolder.isDirectory()) {
                    continue;
                }

                // The .nomedia check runs before listing, so neither the files nor the subfolders
                // of such a folder are visited.
                if (containsNoMediaFile(currentFolder)) {
                    continue;
                }

                // listFiles returns null when the folder cannot be read, and that folder is then
                // passed over.
                File[] files = currentFolder.listFiles();
                if (files != null) {
                    for (File currentFile : files) {
                        // Cancellation is checked before each entry. Returning here skips
                        // clearSongsNotExist and keeps the songs already stored, and onPostExecute
                        // then reports a cancel.
                        if (requireCancel) {
                            return scanResult;
                        }
                        if (currentFile.isFile()) {
                            if (isMediaFile(currentFile)) {
                                // The song is written to the database before it is published, so
                                // listeners receive a song that is already stored.
                                Song song = scanFileIntoPlaylist(currentFile, mPlayList);
                                scanResult.add(song);
                                publishProgress(song);
                            }
                        } else if (currentFile.isDirectory()) {
                            mScanQueue.add(currentFile);
                        }
                    }
                }

            }
            // Runs only after the whole queue is drained.
            this.clearSongsNotExist();
            return scanResult;
        }

        /**
         * Loads every local song and deletes each one whose existInFile returns false.
         */
        private void clearSongsNotExist() {
            TableManager tableManager = TableManager.getInstance();
            List<Song> allSongsList = tableManager.queryLocalAllSongs();
            for (int i = 0; i < allSongsList.size(); i++) {
                Song song = allSongsList.get(i);
                if (!song.existInFile()) {
                    tableManager.deleteLocalSong(song);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (mMediaScanListener != null) {
                mMediaScanListener.onScanCancel();
            }
            mCurrentTask = null;
            requireCancel = false;
        }

        @Override
        protected void onPostExecute(List<Song> result) {
            // The flag is read before it is reset, so an early return from doInBackground can be
            // told apart from a finished walk.
            boolean cancelled = requireCancel;
            mCurrentTask = null;
            requireCancel = false;
            if (mMediaScanListener != null) {
                if (cancelled) {
                    mMediaScanListener.onScanCancel();
                } else {
                    mMediaScanListener.onScanComplete(result);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (mMediaScanListener != null) {
                mMediaScanListener.onScanBegin(mFolders);
            }
            // Clears any leftover cancel request before the background loop starts polling it.
            requireCancel = false;
        }

        @Override
        protected void onProgressUpdate(Song... values) {
            // publishProgress is called with exactly one song each time.
            Song foundSong = values[0];
            mCurrentFile = new File(foundSong.getFilePath());
            if (mMediaScanListener != null) {
                mMediaScanListener.onScanning(mCurrentFile, foundSong);
            }
        }
    }

    public void scanFolder(File folder) {
        scanFolderIntoPlaylist(folder, null);
    }

    /**
     * Only requests a stop, which the task notices before its next directory entry; the request is
     * dropped when no scan is running.
     */
    public void cancelScan() {
        if (mCurrentTask != null) {
            requireCancel = true;
        }
    }

    public boolean isScanning() {
        return mCurrentTask != null;
    }

    public void scanSdcard() {
        scanSdcard(null);
    }

    public void scanSdcard(PlayList playList) {
        scanFolderIntoPlaylist(StorageUtil.getExternalStorageDirectory(), playList);
    }

    public void scanMediaStorageInto(PlayList playList) {
        List<String> folders = getScanFolders();
        List<File> folderFiles = new ArrayList<File>();
        for (String folder : folders) {
            folderFiles.add(new File(folder));
        }
        scanFoldersIntoPlaylist(folderFiles, playList);
    }

    public void scanMediaStorage() {
        scanMediaStorageInto(null);
    }

    /**
     * A null, missing or non-directory folder is ignored without any listener callback.
     */
    public void scanFolderIntoPlaylist(File folder, PlayList playList) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }
        List<File> folerList = new ArrayList<File>();
        folerList.add(folder);
        scanFoldersIntoPlaylist(folerList, playList);
    }

    public void scanFoldersIntoPlaylist(List<File> folders, PlayList playList) {
        // Only one scan runs at a time: while a task is running, further requests are dropped
        // without notice.
        if (mCurrentTask == null) {
            mCurrentTask = new ScanTask(folders, playList);
            mCurrentTask.execute();
        }
    }

    /**
     * True when listing with the filter returns at least one .nomedia entry; an unreadable folder
     * yields false.
     */
    private boolean containsNoMediaFile(File folder) {
        boolean contains = false;
        if (folder != null && folder.isDirectory()) {
            File[] files = folder.listFiles(new NoMediaFileFilter());
            if (files != null && files.length > 0) {
                contains = true;
            }
        }
        return contains;
    }

    private class NoMediaFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return FILE_NAME_NO_MEDIA.equals(filename);
        }
    }

    /**
     * Stores the song through scanFile, then sets the download link and writes it by path: an
     * existing row keeps its id and gains the local bit, otherwise the song is inserted.
     */
    public Song scanFileAfterDownload(File file, String link) {
        Song song = scanFile(file);
        song.setLink(link);
        TableManager tableManager = TableManager.getInstance();
        Song existSong = tableManager.queryLocalSongByPath(song.getFilePath());
        if (existSong != null) {
            song.setId(existSong.getId());
            song.setSongsType(song.getSongsType() | Song.SONGS_TYPE_LOCAL);
            tableManager.updateSong(song);
        } else {
            tableManager.insertLocalSong(song);
        }

        return song;
    }

    /**
     * Builds a song from file attributes and tags and upserts it by path. The bare suffix, such as
     * mp3, is stored as the mime type.
     */
    public Song scanFileIntoPlaylist(File file, PlayList playList) {
        Song song = new Song();
        song.setMimeType(getSuffix(file));
        song.setFilePath(file.getPath());
        song.setLastmodify(file.lastModified());

        if (playList != null) {
            List<Long> playListIds = new ArrayList<Long>();
            playListIds.add(playList.getId());
            song.setPlayListId(playListIds);
        }

        // Tag sources are tried in the order ID3v2.3, ID3v1, file name; each later source is used
        // only when the earlier read fails.
        ID3v2_3Parser id3v2_3Parser = new ID3v2_3Parser();
        boolean id3v2Success = id3v2_3Parser.read(file);
        if (!id3v2Success) {
            ID3v1Parser id3v1Paser = new ID3v1Parser();
            boolean id3v1success = id3v1Paser.read(file);
            if (id3v1success) {
                String id3v1Title = id3v1Paser.getTitle();
                // An empty tag title falls back to the file name without its suffix, so Track
                // 01.mp3 becomes Track 01.
                if (TextUtils.isEmpty(id3v1Title)) {
                    id3v1Title = this.trimSuffix(file);
                }

                song.setTitle(id3v1Title);
                // A blank album or artist becomes the unknown constant; any other value is
                // trimmed.
                String album = !TextUtils.isEmpty(id3v1Paser.getAlbum()) ? id3v1Paser.getAlbum().trim() : Song.UNKNOWN_ALBUM;
                song.setAlbum(album);
                String artist = !TextUtils.isEmpty(id3v1Paser.getArtist()) ? id3v1Paser.getArtist().trim() : Song.UNKNOWN_ARTIST;
                song.setArtist(artist);

                Log.d(TAG, id3v1Title + ":artist=" + artist + ";album=" + album);
                song.setYear(id3v1Paser.getYear());
            } else {
                // With no readable tag, the year is left unset.
                song.setTitle(trimSuffix(file));
                song.setArtist(Song.UNKNOWN_ARTIST);
                song.setAlbum(Song.UNKNOWN_ALBUM);
            }
        } else {
            String id3v2Title = id3v2_3Parser.getTitle();
            if (TextUtils.isEmpty(id3v2Title)) {
                id3v2Title = this.trimSuffix(file);
            }
            song.setTitle(id3v2Title);
            String album = TextUtils.isEmpty(id3v2_3Parser.getAlbum()) ? Song.UNKNOWN_ALBUM : id3v2_3Parser.getAlbum().trim();
            song.setAlbum(album);
            song.setArtist(TextUtils.isEmpty(id3v2_3Parser.getArtist()) ? Song.UNKNOWN_ARTIST : id3v2_3Parser.getArtist().trim());
            song.setYear(id3v2_3Parser.getYear());
        }
        TableManager tableManager = TableManager.getInstance();
        Song existSong = tableManager.queryLocalSongByPath(song.getFilePath());
        // An existing row is updated in place so its id and other stored fields survive; the new
        // playlist ids go through addPlayListId, and the local bit is ORed into its type bits.
        if (existSong != null) {
            existSong.setMimeType(song.getMimeType());
            existSong.setFilePath(song.getFilePath());
            existSong.setLastmodify(song.getLastmodify());
            existSong.addPlayListId(song.getPlayListId());
            existSong.setTitle(song.getTitle());
            existSong.setAlbum(song.getAlbum());
            existSong.setArtist(song.getArtist());
            existSong.setYear(song.getYear());
            existSong.setSongsType(existSong.getSongsType() | Song.SONGS_TYPE_LOCAL);
            tableManager.updateSong(existSong);
            // The stored instance is returned so callers get its id.
            song = existSong;
        } else {
            // A new row gets only the local type bit.
            song.setSongsType(Song.SONGS_TYPE_LOCAL);
            tableManager.insertLocalSong(song);
        }
        return song;
    }

    public Song scanFile(File file) {
        return scanFileIntoPlaylist(file, null);
    }

    /**
     * Drops the text from the last dot on: a.b.mp3 gives a.b, a name without a dot is kept whole,
     * .hidden gives an empty string, and null gives an empty string.
     */
    private String trimSuffix(File file) {
        String name = "";
        if (file != null) {
            String fileName = file.getName();
            int index = fileName.lastIndexOf(".");
            name = index >= 0 ? fileName.substring(0, index) : fileName;
        }
        return name;
    }

    /**
     * Case-insensitive match against the three supported suffixes; empty or null counts as
     * unsupported.
     */
    public boolean isMediaFile(String format) {
        boolean isSupported = false;
        if (!TextUtils.isEmpty(format)) {
            if (MP3.equalsIgnoreCase(format)
                    || MP4.equalsIgnoreCase(format)
                    || OGG.equalsIgnoreCase(format)) {
                isSupported = true;
            }
        }
        return isSupported;
    }

    public boolean isMediaFile(File file) {
        String suffix = getSuffix(file);
        return isMediaFile(suffix);
    }

    /**
     * Returns the text after the last dot, or empty when there is no dot or the dot is the last
     * character. For song.mp3 the dot is at index 4 and the length is 8, 4 < 7 holds, and the
     * result is mp3; song. gives empty.
     */
    public String getSuffix(File file) {
        String suffix = "";
        if (file != null) {
            String fileName = file.getName();
            int dotLastIndex = fileName.lastIndexOf(".");
            int length = fileName.length();
            if (dotLastIndex >= 0 && dotLastIndex < length - 1) {
                suffix = fileName.substring(dotLastIndex + 1, fileName.length());
            }
        }
        return suffix;
    }

}
