package com.tortanor.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tortanor.music.service.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads images into a cache folder, one file per URL: the System property "cache.dir" when
 * set, else FileUtils.getCacheDirectory.
 */
public class ImageManager {
	private static final String TAG = ImageManager.class.getSimpleName();

	private static ImageManager sInstance;

	private final File mCacheDirectory;

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			String dir = System.getProperty("cache.dir");
			sInstance = new ImageManager(TextUtils.isEmpty(dir) ? FileUtils.getCacheDirectory(context) : new File(dir));
		}
	}

	public static ImageManager getInstance() {
		return sInstance;
	}

	private ImageManager(File cacheDirectory) {
		mCacheDirectory = cacheDirectory;
	}

	private File getCacheFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(mCacheDirectory, String.format("%032x", new BigInteger(1, digest)));
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isImageCacheValid(String url) {
		return !TextUtils.isEmpty(url) && getCacheFile(url).length() > 0;
	}

	/**
	 * The cached image of the URL, or null.
	 */
	public Bitmap loadBitmapFromUrl(String url) {
		return isImageCacheValid(url) ? BitmapFactory.decodeFile(getCacheFile(url).getPath()) : null;
	}

	/**
	 * Fetches the URL into the cache; false for an empty URL, a failed fetch or bytes that are no
	 * image.
	 */
	public boolean downloadBitmap(String url) {
		byte[] data = TextUtils.isEmpty(url) ? null : HttpClient.getUrlAsBytes(url);
		if (data == null || BitmapFactory.decodeByteArray(data, 0, data.length) == null) {
			return false;
		}
		File file = getCacheFile(url);
		File part = new File(file.getPath() + ".part");
		mCacheDirectory.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(part);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return part.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, "Can not cache " + url + ": " + e);
			return false;
		}
	}
}
