/*
 * Re-decodes strings whose chars hold raw bytes into another charset, GBK by default; if a charset
 * is unsupported, the input comes back unchanged.
 */
package com.tortanor.music.scanner;

import java.io.UnsupportedEncodingException;

public class Util {

    public static final String DEFAULT_ENCODE = "GBK";

    public static String convertString(String source) {
        return convertString(source, DEFAULT_ENCODE);
    }

    public static String convertString(String source, String encoding) {
        try {
            String convertString = source;
            // Encoding as ISO-8859-1 turns each char up to 0xFF back into its byte; an empty
            // string skips decoding.
            byte[] data = source.getBytes("ISO8859-1");
            if (data.length > 0) {
                convertString = new String(data, 0, data.length, encoding);
            }
            return convertString;
        } catch (UnsupportedEncodingException e) {
            return source;
        }
    }

    public static String convertString(String source, String sourceEnc, String distEnc) {
        try {
            byte[] data = source.getBytes(sourceEnc);
            String convertString = new String(data, distEnc);
            return convertString;
        } catch (UnsupportedEncodingException e) {
            return source;
        }
    }

}
