package com.tortanor.music.scanner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the 128-byte ID3v1 tag at the end of a file.
 */
public class ID3v1Parser {

    private String title;
    private String artist;
    private String album;
    private String year;

    /**
     * True when the file ends with a "TAG" block.
     */
    public boolean read(File file) {
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                if (in.length() < 128) {
                    return false;
                }
                byte[] tag = new byte[128];
                in.seek(in.length() - 128);
                in.readFully(tag);
                if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                    return false;
                }
                title = field(tag, 3, 30);
                artist = field(tag, 33, 30);
                album = field(tag, 63, 30);
                year = field(tag, 93, 4);
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The text up to the first zero byte, decoded as GBK and trimmed.
     */
    private static String field(byte[] tag, int off, int len) throws IOException {
        int end = off;
        while (end < off + len && tag[end] != 0) {
            end++;
        }
        return Util.convertString(new String(tag, off, end - off, "ISO-8859-1")).trim();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
