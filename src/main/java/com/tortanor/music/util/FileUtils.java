/*
 * Helpers for copying files and streams, spotting mp3 files, building folder and lyric paths under
 * a "tortanor" folder on external storage, and reading and writing UTF-8 text. The folder getters
 * check that external storage is mounted and create the folder when it is missing. The download
 * and lyric getters return null when storage is not mounted, while the cache getter falls back to
 * the app's own cache dir. Lyric paths come from the song's file name when it has a path, and
 * otherwise from artist and title joined by getFileName. Most failures become false, null or a
 * printed stack trace rather than an exception.
 */
package com.tortanor.music.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tortanor.music.model.Song;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class FileUtils {
	/**
	 * Relative to the external storage root; the folder constants below all sit under it.
	 */
	private static final String HOME_DIR = "tortanor";
	
	private static final String DOWNLOAD_DIRECTORY = HOME_DIR + "/songs";
	
	private static final String ALBUM_DIRECTORY = HOME_DIR + "/album";
	/**
	 * save lyric file
	 */
	private static final String LRC_DIRECTORY = HOME_DIR + "/lyric";
	
	private static final String CACHE_DIRECTORY = HOME_DIR + "/cache";
	
	public static final String MP3_LOWCASE_FILE_TYPE = ".mp3";
	
	public static final String MP3_UPCASE_FILE_TYPE = ".MP3";
	
	/**
	 * 4096 bytes, used by both copy loops.
	 */
	public static final int IO_BUFFER_SIZE = 4 * 1024;

	public static boolean copyFile(File src, File dst) {
		boolean result = false;
		try {
			InputStream in = new FileInputStream(src);
			try {
				// The input is closed here whatever copyToFile returns; any IOException, including
				// a missing source, gives false.
				result = copyToFile(in, dst);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Copy data from a source stream to destFile.
	 * <p>
	 * Return true if succeed, return false if failed.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			if (destFile.exists()) {
				// Any old file is removed first, so a failed copy leaves a partial file or none,
				// never the old content.
				destFile.delete();
			}

			FileOutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				int bytesRead;
				// read returns -1 at end of stream. The input stream is left open for the caller
				// to close.
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {

			}
		}
	}

	public static boolean isMusicFile(File f) {
		boolean result = false;
		if (f != null && !f.isDirectory()) {
			String name = f.getName();
			if (name.contains(".")) {
				// Only the part from the last dot counts, compared without regard to case: "a.MP3"
				// is music, while "a.mp3.bak" and "mp3" are not.
				name = name.substring(name.lastIndexOf('.'));
				if (name.toLowerCase().equals(MP3_LOWCASE_FILE_TYPE)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public static boolean isMusicFile(String aPath) {
		boolean result = false;
		if(aPath!=null) {
			final File f = new File(aPath);
			// The path need not exist: a missing "x.mp3" is not a directory, so it is still
			// treated as music.
			if (!f.isDirectory()) {
				String name = f.getName();
				if (name.contains(".")) {
					name = name.substring(name.lastIndexOf('.'));
					if (name.toLowerCase().equals(MP3_LOWCASE_FILE_TYPE)) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	public static String getMusicNameFromFileName(String value) {
		// Removes every occurrence, not only a trailing one, and only these two casings: "a.mp3"
		// gives "a", while "a.Mp3" stays unchanged. A null value throws.
		value = value.replace(MP3_LOWCASE_FILE_TYPE, "");
		value = value.replace(MP3_UPCASE_FILE_TYPE, "");
		return value;
	}

	public static File getLrcDirectory() {
		File result = null;
		if (Environment.MEDIA_MOUNTED.equals(StorageUtil
				.getExternalStorageState())) {
			result = new File(StorageUtil.getExternalStorageDirectory(),
					LRC_DIRECTORY);
			if (!result.exists()) {
				result.mkdirs();
			}
		}
		return result;
	}

	/**
	 * Null when there is no storage, or when name and artist are both blank. For example "Title"
	 * by "Band" gives ".../lyric/Band-Title.lrc"; a '/' in either becomes '_'.
	 */
	private static String getLrcSavePath(String musicName, String musicAuthor) {
		String result = null;
		File lrcDirectory = getLrcDirectory();
		if (lrcDirectory != null) {
			String musicInfo = getFileName(musicName, musicAuthor).replace(File.separatorChar, '_');
			if(musicInfo.length()>0) {
				result = new StringBuilder(lrcDirectory.getAbsolutePath())
				.append(File.separatorChar).append(musicInfo).append(".lrc")
				.toString();
			}
		}
		return result;
	}
	
	/**
	 * The substring starts at the last '/', so it keeps that slash and can be appended without a
	 * separator: "/x/song.mp3" gives ".../lyric/song.lrc", and "/x.y/song" too.
	 */
	public static String getLrcSavePath(Song mySong) {
		String result = null;
		if (mySong == null) {
			result = null;
		} else {
			String musicFile = mySong.getFilePath();
			if (!TextUtils.isEmpty(musicFile)) {
				int startIndex = musicFile.lastIndexOf('/');
				int endIndex = musicFile.lastIndexOf('.');
				// A dot before the last slash belongs to a folder name, so the file name then runs
				// to the end of the path.
				if (endIndex < startIndex) {
					endIndex = musicFile.length();
				}
				String lrcFileName = musicFile.substring(startIndex, endIndex)
						+ ".lrc";
				File lrcDirectory = getLrcDirectory();
				if (lrcDirectory != null) {
					result = new StringBuilder(lrcDirectory.getAbsolutePath())
							.append(lrcFileName).toString();
				}
			} else {
				// With no file path, the name comes from artist and title instead.
				result = getLrcSavePath(mySong.getTitle(), mySong.getArtist());
			}
		}
		return result;
	}

	public static void saveLrcFile(String lrcBody, String musicName,
			String musicAuthor) {
		if (lrcBody != null) {
			String lrcPathname = getLrcSavePath(musicName, musicAuthor);
			if (lrcPathname != null) {
				File file = new File(lrcPathname);
				writeOutput(lrcBody, file);
			}
		}
	}

	/**
	 * Get the directory of download music file.Create the directory if it
	 * doesn't exist.
	 * 
	 * @return the directory of save download music,return null if card isn't
	 *         mounted.
	 */
	public static File getDownloadDirectory() {
		File result = null;
		String state = StorageUtil.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = new File(StorageUtil.getExternalStorageDirectory(),
					DOWNLOAD_DIRECTORY);
			if (!result.exists()) {
				result.mkdirs();
			}
		}
		return result;
	}

	/**
	 * Write a string to some file
	 */
	public static void writeOutput(String msg, File file) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The file is overwritten with UTF-8 text. On failure the stack trace is printed and
			// the caller is not told.
			Writer out = new OutputStreamWriter(fos, "utf-8");
			try {
				out.write(msg);
			} finally {
				out.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public static String readInput(File file) {
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader is = new InputStreamReader(fis, "utf-8");
			Reader in = new BufferedReader(is);
			int i;
			// Reads one char at a time through the buffered reader. A missing file or a read error
			// returns null, and an empty file returns "".
			while((i = in.read()) > -1) {
				sb.append((char)i);
			}
			in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		return sb.toString();
	}

	/**
	 * Neither stream is closed; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	public static File getCacheDirectory(Context context) {
		File result;
		String state = StorageUtil.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = new File(StorageUtil.getExternalStorageDirectory(),
					CACHE_DIRECTORY);
			if (!result.exists()) {
				result.mkdirs();
				try {
					// Only created when the folder is first made; an empty ".nomedia" file tells
					// Android's media scanner to skip the folder.
					File nomedia = new File(result, ".nomedia");
					nomedia.createNewFile();
				} catch (IOException e) {
					// Ignore this
				}
			}
		} else {
			// Without mounted external storage, the app's internal cache dir is used instead.
			result = context.getCacheDir();
		}
		return result;
	}

	/**
	 * Builds "artist-title" from the trimmed parts and drops null or blank ones: (" Title ", null)
	 * gives "Title", and both blank give "".
	 */
	private static String getFileName(String fileTitle, String artist) {
		StringBuilder fileName = new StringBuilder();
		if(artist!=null) {
			artist = artist.trim();
			if(artist.length()>0) {
				fileName.append(artist);
			}
		}
		if(fileTitle!=null) {
			fileTitle = fileTitle.trim();
			if(fileTitle.length()>0) {
				if(fileName.length()>0) {
					fileName.append("-");
				}
				fileName.append(fileTitle);
			}
		}
		return fileName.toString();
	}

}
