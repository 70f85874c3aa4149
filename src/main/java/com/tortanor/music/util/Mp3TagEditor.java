/*
 * Collects text frame changes in memory and rewrites the file's tag only in commitChange. The
 * setters just record values. commitChange parses the current tag, copies each frame that has no
 * pending value, appends the pending frames, then writes a new header, those frames and the audio
 * that followed the old tag.
 */
package com.tortanor.music.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import com.tortanor.music.scanner.ID3Frame;
import com.tortanor.music.scanner.ID3v2_3Parser;

/**
 * Writes title, artist and album into the ID3v2.3 tag at the start of an mp3 file. The other
 * frames of an existing ID3v2.3 tag are kept; a tag of another ID3v2 version is replaced.
 */
public class Mp3TagEditor {

	private final File mFile;
	/**
	 * Frame id to new text; the LinkedHashMap keeps the order ids were first set, which is the
	 * order the new frames are written.
	 */
	private final Map<String, String> mTexts = new LinkedHashMap<String, String>();

	public Mp3TagEditor(String filePath) throws FileNotFoundException {
		mFile = new File(filePath);
		if (!mFile.isFile()) {
			throw new FileNotFoundException(filePath);
		}
	}

	public void setTitle(String title) {
		mTexts.put("TIT2", title);
	}

	public void setArtist(String artist) {
		mTexts.put("TPE1", artist);
	}

	public void setAlbum(String album) {
		mTexts.put("TALB", album);
	}

	public void commitChange() throws IOException {
		ID3v2_3Parser parser = new ID3v2_3Parser();
		parser.read(mFile);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (ID3Frame frame : parser.getFrames()) {
			// A null value counts as no change, so setTitle(null) keeps an existing TIT2 frame
			// instead of removing it.
			if (mTexts.get(frame.getId()) == null) {
				writeFrame(frames, frame.getId(), frame.getFlags(), frame.getBody());
			}
		}
		for (Map.Entry<String, String> text : mTexts.entrySet()) {
			if (text.getValue() != null) {
				// New frames get two zero flag bytes.
				writeFrame(frames, text.getKey(), new byte[2], encode(text.getValue()));
			}
		}
		RandomAccessFile file = new RandomAccessFile(mFile, "rw");
		try {
			// The audio after the old tag is read into memory before anything is overwritten,
			// because the new tag can be longer or shorter than the old one.
			byte[] audio = new byte[(int) (file.length() - parser.getTagLength())];
			file.seek(parser.getTagLength());
			file.readFully(audio);
			int size = frames.size();
			file.seek(0);
			// Version bytes 3 and 0, no flags, then the size syncsafe at 7 bits per byte: 200
			// bytes of frames give 0, 0, 1, 72.
			file.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f),
					(byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
			file.write(frames.toByteArray());
			file.write(audio);
			// Cuts off leftover bytes when the new tag is shorter than the old one.
			file.setLength(file.getFilePointer());
		} finally {
			file.close();
		}
	}

	/**
	 * ASCII text as ISO-8859-1 (encoding byte 0), any other as UTF-16 with a byte order mark (1).
	 */
	private static byte[] encode(String text) throws IOException {
		boolean ascii = text.matches("\\p{ASCII}*");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ascii ? 0 : 1);
		out.write(text.getBytes(ascii ? "ISO-8859-1" : "UTF-16"));
		return out.toByteArray();
	}

	private static void writeFrame(ByteArrayOutputStream out, String id, byte[] flags, byte[] body)
			throws IOException {
		out.write(id.getBytes("ISO-8859-1"));
		int size = body.length;
		// Frame size is a plain big-endian count of body bytes, unlike the syncsafe tag size.
		out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
		out.write(flags);
		out.write(body);
	}
}
