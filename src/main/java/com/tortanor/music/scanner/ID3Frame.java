package com.tortanor.music.scanner;

/**
 * One frame of an ID3v2.3 tag: its four-letter id, body size, two flag bytes and body.
 */
public class ID3Frame {

    private final String id;
    private final int size;
    private final byte[] flags;
    protected byte[] body;

    public ID3Frame(String id, int size, byte[] flags, byte[] body) {
        this.id = id;
        this.size = size;
        this.flags = flags;
        this.body = body;
    }

    public String getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public byte[] getFlags() {
        return flags;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The text of a text frame. Its first byte names the encoding: 0 ISO-8859-1 (read as GBK, as
     * such players wrote it), 1 UTF-16 with a byte order mark. Trailing zeros are dropped.
     */
    public String getBodyString() {
        if (body == null || body.length < 1) {
            return null;
        }
        try {
            String s;
            if (body[0] == 1) {
                s = new String(body, 1, body.length - 1, "UTF-16");
            } else {
                s = Util.convertString(new String(body, 1, body.length - 1, "ISO-8859-1"));
            }
            int end = s.indexOf('\0');
            return end < 0 ? s : s.substring(0, end);
        } catch (Exception e) {
            return null;
        }
    }
}
