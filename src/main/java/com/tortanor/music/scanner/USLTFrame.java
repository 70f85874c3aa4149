package com.tortanor.music.scanner;

public class USLTFrame extends ID3Frame {

    private int startIndex;

    public USLTFrame(String id, int size, byte[] flags, byte[] body) {
        super(id, size, flags, body);
        init();
    }

    public USLTFrame(ID3Frame id3Frame) {
        this(id3Frame.getId(), id3Frame.getSize(), id3Frame.getFlags(), id3Frame.getBody());
    }

    /**
     * Finds the descriptor's terminator from index 4 on: the first zero byte, or when body[0] is 1
     * the first two zero bytes at an even distance from index 4 (a UTF-16 character of its own).
     * startIndex points just past it. Example: encoding byte 1 with zeros at index 6 and 7 gives 8.
     * With no terminator found, startIndex stays 0.
     */
    private void init() {
        if (body != null && body.length > 4) {
            for (int i = 4; i < body.length; i += body[0] == 1 ? 2 : 1) {
                if (body[i] == 0 && (body[0] != 1 || (i + 1 < body.length && body[i + 1] == 0))) {
                    startIndex = body[0] == 1 ? i + 2 : i + 1;
                    break;
                }
            }
        }
    }

    @Override
    public String getBodyString() {
        String s = null;
        try {
            if (body.length < 1) {
                s = null;
            } else if(body.length <= 4){
                s = new String(body, 0, body.length, "ISO-8859-1");
            } else if (body[0] == 1) {
                // A UTF-16 byte order mark at startIndex picks big- or little-endian, and the mark
                // itself is skipped.
                if (body[startIndex] == (byte) 0xFE
                        && body[startIndex + 1] == (byte) 0xFF) {
                    s = new String(body, startIndex + 2, body.length - startIndex - 2, "UTF-16BE");
                } else if (body[startIndex] == (byte) 0xFF
                        && body[startIndex + 1] == (byte) 0xFE) {
                    s = new String(body, startIndex + 2, body.length - startIndex - 2, "UTF-16LE");
                } else {
                    // Without a mark, everything after the first four bytes is decoded as
                    // ISO-8859-1.
                    s = new String(body, 4, body.length - 4, "ISO-8859-1");
                }
            } else {
                s = new String(body, 4, body.length - 4, "ISO-8859-1");
            }
        } catch (Exception e) {
        }
        // Any exception, including a read past the end of the body, leaves the result null.
        return s;
    }

    public int getUsltStartIndex() {
        return this.startIndex;
    }

    /**
     * Copies from startIndex to the end. If no terminator was found, that is the whole body.
     */
    public byte[] getUsltByte() {
        byte[] b = new byte[body.length - startIndex];
        System.arraycopy(body, startIndex, b, 0, b.length);
        return b;
    }
}
