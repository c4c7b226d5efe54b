/*
 * Checks that SAlphabetLocator draws the row under the finger in a darker, partly transparent tint
 * of its text colour. It catches the colour passed to drawText for the letter A on a Canvas
 * subclass.
 */
package com.velsadex.slib.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SAlphabetLocatorTest {
    @Test
    public void pointedRowIsADarkerTintOfTheTextColour() {
        SAlphabetLocator loc = new SAlphabetLocator(RuntimeEnvironment.getApplication());
        loc.setTextColor(Color.WHITE);
        loc.layout(0, 0, 40, 260); // 26 letters, 10 px a row
        long t = SystemClock.uptimeMillis();
        // y = 5 falls in the first 10-pixel row, the letter A.
        loc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        int[] colour = new int[1];
        loc.onDraw(new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                if (text.charAt(start) == 'A') colour[0] = paint.getColor();
            }
        });
        // White (0xffffffff) must give 0xcc7f7f7f: each colour channel drops from 0xff to 0x7f and
        // alpha becomes 0xcc.
        assertEquals(0xcc7f7f7f, colour[0]);
    }
}
