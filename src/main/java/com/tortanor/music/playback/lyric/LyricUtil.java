/*
 * Static helpers for drawing lyric text on a Canvas aligned left, centred or right, measuring text
 * with a Paint, formatting seconds as mm:ss and blending two colours.
 */
package com.tortanor.music.playback.lyric;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DecimalFormat;

public class LyricUtil {

	public static void drawString(Canvas canvas, Paint p, String str, int x,
			int y) {
		Paint.FontMetrics fm = p.getFontMetrics();
		// Font ascent is negative, so the baseline is placed one ascent above y.
		int ascent = (int) fm.ascent;
		canvas.drawText(str, x, y + ascent, p);
	}

	public static void drawStringCenter(Canvas canvas, Paint p, String str,
			int x, int y) {
		Paint.FontMetrics fm = p.getFontMetrics();
		int ascent = (int) fm.ascent;
		int width = getStringWidth(str, p);
		// Shifts left by half the measured width, truncated to int; e.g. width 101 at x 200 starts
		// at 150.
		canvas.drawText(str, x - width / 2, y + ascent, p);
	}

	public static void drawStringRight(Canvas canvas, Paint p, String str,
			int x, int y) {
		Paint.FontMetrics fm = p.getFontMetrics();
		int ascent = (int) fm.ascent;
		int width = getStringWidth(str, p);
		canvas.drawText(str, x - width, y + ascent, p);
	}

	/**
	 * 秒转换为分秒
	 */
	public static String secondToString(int sec) {
		DecimalFormat df = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder();
		// E.g. 125 seconds gives 2 and 5, formatted as 02:05; minutes above 99 simply gain digits.
		sb.append(df.format(sec / 60)).append(":").append(df.format(sec % 60));
		return sb.toString();
	}

	/**
	 * 取得字符串的高度
	 */
	public static int getStringHeight(String str, Paint p) {
		Paint.FontMetrics fm = p.getFontMetrics();
		// Height comes from the font metrics alone, so str has no effect; the value is rounded up.
		float fontHeight = (float) Math.ceil(fm.descent - fm.ascent);
		return (int) fontHeight;
	}

	/**
	 * 取得字符串的宽度
	 */
	public static int getStringWidth(String str, Paint p) {
		return (int) p.measureText(str);
	}

	public static int getColor(int defColor, int highlightColor) {
		// Each channel is averaged with integer division, e.g. red 255 and 0 give 127; Color.rgb
		// makes the result fully opaque and drops both alphas.
		int red = (Color.red(highlightColor) + Color.red(defColor)) / 2;
		int green = (Color.green(highlightColor) + Color.green(defColor)) / 2;
		int blue = (Color.blue(highlightColor) + Color.blue(defColor)) / 2;
		return Color.rgb(red, green, blue);
	}
}
