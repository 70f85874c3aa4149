package com.telnotra.ads.util;

import android.os.Environment;

import com.telnotra.ads.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The default ad's images, kept on external storage under their file names. */
public class FileHelper {
	public static File getFile(String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), ".ads"), fileName);
	}

	/** Returns the image's bytes, or null when it can't be had. */
	public static byte[] downloadImage(String url, boolean useCaches) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setUseCaches(useCaches);
			return new Response(conn).asBytes();
		} catch (IOException e) {
			LogHelper.e("FileHelper", e.toString());
			return null;
		}
	}

	public static void saveFile(byte[] data, String fileName) {
		if (data == null)
			return;
		File file = getFile(fileName);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			LogHelper.e("FileHelper", e.toString());
		}
	}
}
