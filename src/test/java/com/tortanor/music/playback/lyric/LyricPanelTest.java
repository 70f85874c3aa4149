/*
 * Checks the lyric panel on its own: it reads an .lrc file named by a song, draws its lines in
 * time order, marks the current line from a time it asks a listener for, and reports a seek
 * position when dragged. panel() builds and lays out a panel whose time and seek listeners write
 * into the one-element arrays, and shown() sets the time, lets the panel refresh and reads back
 * what one draw paints. The last test checks how FileUtils names a song's lyric file.
 */
package com.tortanor.music.playback.lyric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.model.Song;
import com.tortanor.music.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One-element arrays so the lambdas given to the panel can read and change them; mTime is the
	 * playback time the panel asks for.
	 */
	private final long[] mTime = { 0 };
	/**
	 * The last position the panel asked to seek to; -1 means no seek has been requested yet.
	 */
	private final long[] mSeek = { -1 };

	/** A panel showing an .lrc text (saved without newlines, as a fetched lyric is). */
	private LyricPanel panel(String lrc) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), lrc.getBytes(StandardCharsets.UTF_8));
		Song song = new Song("Title", "Band", "Album");
		song.setLrcPath(file.getPath());
		LyricPanel panel = new LyricPanel(RuntimeEnvironment.getApplication(), null);
		// The panel is given a 300 by 300 px size, since it is never attached to a window and
		// would otherwise draw with no size.
		panel.layout(0, 0, 300, 300);
		panel.setOnGetTimeListener(() -> mTime[0]);
		panel.setSeekLyricListener(position -> mSeek[0] = position);
		panel.setLyric(song);
		return panel;
	}

	/** The lines drawn, the highlighted one in brackets. */
	private List<String> shown(LyricPanel panel, long time) {
		mTime[0] = time;
		// 200 ms of looper time lets the panel's refresh pick up the new time before the draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Canvas canvas = new Canvas();
		panel.draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		int highlight = RuntimeEnvironment.getApplication().getColor(R.color.lrc_highlight);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			ShadowLegacyCanvas.TextHistoryEvent event = shadow.getDrawnTextEvent(i);
			lines.add(event.paint.getColor() == highlight ? "[" + event.text + "]" : event.text);
		}
		return lines;
	}

	@Test
	public void followsTheTimeAndSeeksOnDrag() throws Exception {
		// The title tag is not drawn; the lines start at 1000, 3000 and 5500 ms.
		LyricPanel panel = panel("[ti:Title][00:01.00]one [00:03.00]two [00:05.50]three");
		// At 0 ms no line has started, so none is highlighted.
		assertEquals(List.of("one", "two", "three"), shown(panel, 0));
		assertEquals(List.of("one", "[two]", "three"), shown(panel, 3500));
		assertEquals(List.of("one", "two", "[three]"), shown(panel, 6000));
		// Dragging down by 1900 px, past the top, seeks on release to the first line's time, 1000
		// ms.
		panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
		panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 2000, 0));
		panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 2000, 0));
		assertEquals(1000, mSeek[0]);
	}

	@Test
	public void sharedTagsAndOffset() throws Exception {
		// One text with two time tags appears twice, and the lines are sorted by time: chorus at
		// 2000, verse at 4000, chorus at 6000 ms.
		LyricPanel panel = panel("[offset:500][00:02.00][00:06.00]chorus[00:04.00]verse");
		// The 500 ms offset shifts the timing: at 1600 ms the 2000 ms chorus counts as begun, as
		// 1600 + 500 ≥ 2000.
		assertEquals(List.of("[chorus]", "verse", "chorus"), shown(panel, 1600));
		// Likewise 5600 + 500 passes 6000, so the repeated chorus is the current line.
		assertEquals(List.of("chorus", "verse", "[chorus]"), shown(panel, 5600));
	}

	@Test
	public void aSongFileWithoutExtensionHasALyricPath() {
		// The lyric directory lies under external storage, which must be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Song song = new Song("Title", "Band", "Album");
		song.setFilePath("/music/v1.0/Intro");
		// The dot in the directory name is not taken for an extension: the file name has none, so
		// ".lrc" is simply appended to it.
		assertEquals(new File(FileUtils.getLrcDirectory(), "Intro.lrc").getPath(), FileUtils.getLrcSavePath(song));
	}
}
