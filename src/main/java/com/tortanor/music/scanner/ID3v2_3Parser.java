/*
 * Reads the 10-byte header and decodes the syncsafe tag size, then reads that many bytes. It walks
 * the frames in order: each has a 10-byte header with id, 32-bit size and two flag bytes, followed
 * by its body. Every read clears the earlier frames and length, so one parser can be reused across
 * files. The text getters search the frames for an id and decode the match through ID3Frame.
 */
package com.tortanor.music.scanner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the frames of an ID3v2.3 tag at the start of a file.
 */
public class ID3v2_3Parser {

    private final List<ID3Frame> frames = new ArrayList<ID3Frame>();
    private int tagLength;

    /**
     * True when the file starts with an ID3v2.3 tag. The length of a tag of any ID3v2 version is
     * kept in getTagLength.
     */
    public boolean read(File file) {
        frames.clear();
        tagLength = 0;
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] header = new byte[10];
                if (in.length() < 10) {
                    return false;
                }
                in.readFully(header);
                if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                    return false;
                }
                // Syncsafe integer with seven bits per byte: bytes 00 00 02 01 give 2<<7 | 1 =
                // 257.
                int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14
                        | (header[8] & 0x7f) << 7 | header[9] & 0x7f;
                // Total bytes the tag occupies, header included. Version 4 with the footer flag
                // adds 10. It is set before the version check so callers can skip a tag of any
                // ID3v2 version.
                tagLength = 10 + size + (header[3] == 4 && (header[5] & 0x10) != 0 ? 10 : 0);
                // Frames are parsed only for version 3, and only when the whole tag is present in
                // the file.
                if (header[3] != 3 || in.length() < 10 + size) {
                    return false;
                }
                byte[] tag = new byte[size];
                in.readFully(tag);
                // With the extended-header flag set, skips 4 bytes plus the size stored in them.
                int pos = (header[5] & 0x40) != 0 ? 4 + toInt(tag, 0) : 0;
                // Stops at padding (a zero byte where an id would start) or when fewer than 10
                // bytes remain.
                while (pos + 10 <= size && tag[pos] != 0) {
                    int frameSize = toInt(tag, pos + 4);
                    // A negative size, or one that runs past the tag, ends the walk. Frames read
                    // so far are kept, and read still returns true.
                    if (frameSize < 0 || pos + 10 + frameSize > size) {
                        break;
                    }
                    frames.add(new ID3Frame(new String(tag, pos, 4, "ISO-8859-1"), frameSize,
                            new byte[]{tag[pos + 8], tag[pos + 9]},
                            Arrays.copyOfRange(tag, pos + 10, pos + 10 + frameSize)));
                    pos += 10 + frameSize;
                }
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Plain big-endian 32-bit value, used for frame sizes and unlike the syncsafe tag size.
     */
    private static int toInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8
                | b[off + 3] & 0xff;
    }

    public List<ID3Frame> getFrames() {
        return frames;
    }

    public int getTagLength() {
        return tagLength;
    }

    /**
     * The first frame with the id wins; returns null when there is none.
     */
    private String getText(String id) {
        for (ID3Frame frame : frames) {
            if (id.equals(frame.getId())) {
                return frame.getBodyString();
            }
        }
        return null;
    }

    public String getTitle() {
        return getText("TIT2");
    }

    public String getArtist() {
        return getText("TPE1");
    }

    public String getAlbum() {
        return getText("TALB");
    }

    public String getYear() {
        return getText("TYER");
    }
}
