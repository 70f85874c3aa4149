package com.telnotra.ads;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * The ad config protocol's cipher: the text's UTF-8 bytes XOR a repeated key, in Base64. A request
 * is keyed by its command; a config by the response's key and the device id.
 */
public class AlpSecurityUtil {
	public static String encrypt(String plain, String cmd) throws UnsupportedEncodingException {
		return Base64.encodeToString(xor(plain.getBytes("UTF-8"), cmd), Base64.NO_WRAP);
	}

	public static String decrypt(String cipher, long key, String deviceId)
			throws UnsupportedEncodingException {
		return new String(xor(Base64.decode(cipher, Base64.DEFAULT), key + deviceId), "UTF-8");
	}

	private static byte[] xor(byte[] data, String key) throws UnsupportedEncodingException {
		byte[] k = key.getBytes("UTF-8");
		for (int i = 0; i < data.length; i++)
			data[i] ^= k[i % k.length];
		return data;
	}
}
