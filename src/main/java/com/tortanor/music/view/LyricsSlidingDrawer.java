/*
 * A SlidingDrawer that draws its content shifted down by an extra amount while the drawer is
 * closed or moving. The constructor reads the private mBottomOffset by reflection, with a 46 dip
 * fallback, and dispatchDraw uses it to compute the shift.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

import com.tortanor.music.util.DisplayManager;

import java.lang.reflect.Field;

public class LyricsSlidingDrawer extends SlidingDrawer {
    private int bottomOffset;
    private final int OFFSET = 30;

    public LyricsSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public LyricsSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Try to get the private field mBottomOffset
        try {
            Field f = SlidingDrawer.class.getDeclaredField("mBottomOffset");
            f.setAccessible(true);
            bottomOffset = Math.abs((Integer) f.get(this));
        } catch (Exception e) {
            e.printStackTrace();
            // In xml, the value defines in height of the handle,
            // so here the value is a rough set
            bottomOffset = DisplayManager.dipToPixel(46);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View handle = getHandle();
        View list = getContent();

        int totalLength = list.getMeasuredHeight();

        int changeLength = getBottom() - handle.getBottom();
        int changeLengthK = changeLength - bottomOffset;
        // change falls linearly from OFFSET, when changeLength equals bottomOffset, to 0, when it
        // equals totalLength. Example: totalLength 400, bottomOffset 50 and changeLength 225 give
        // 30 - 30/350*175 = 15, so startFade is (400-225)/2 + 15 = 102.
        int change = (int) (OFFSET-OFFSET/(float)(totalLength-bottomOffset)*(changeLengthK));

        int startFade = (list.getMeasuredHeight() - changeLength) / 2 + change;

        long drawingTime = getDrawingTime();

        drawChild(canvas, handle, drawingTime);

        // When fully open and at rest, the normal drawing path is used; otherwise the content is
        // clipped below the handle and shifted down by startFade.
        if (isOpened() && !isMoving()) {
            super.dispatchDraw(canvas);
        } else {
            canvas.clipRect(0, handle.getBottom(), getRight(), getBottom());
            canvas.save();
            canvas.translate(0, startFade);
            drawChild(canvas, list, drawingTime);
            canvas.restore();
        }
    }
}
