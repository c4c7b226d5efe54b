/*
 * Draws a single calendar day cell, painting an optional background, then the centered day number,
 * then an optional foreground. SCalendarFragment supplies the callbacks, which can adjust the text
 * paint before each draw and paint layers sized to the cell's width and height. setDate,
 * setDrawCallbacks and setTxtMarginBottom store their value and invalidate the view, so the next
 * onDraw uses it.
 */
package com.velsadex.slib.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.utils.SText;

public class SCalendarDayCell extends View {
    private static final String TAG = "SCalendarDayCell";
    private static final boolean DEBUG = false;

    /**
     * A value of 0 or less means a blank cell: no background, no foreground, and empty text.
     */
    private int mDay = 0;

    /**
     * Space reserved below the text, so the number is centered in the height minus this margin.
     */
    private float mTxtMarginBottom = 0;

    private SCalendarFragment.UpdPaintsCallback mUpdPaintsCallback;
    private SCalendarFragment.DrawCallback mBgDrawCallback;
    private SCalendarFragment.DrawCallback mFgDrawCallback;

    private TextPaint mTextPaint;

    private final Rect mRect = new Rect();

    private boolean mLayoutPending;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private void setupViews() {

    }

    private void drawBg(Canvas canvas, float width, float height) {
        if ((mDay > 0) && (mBgDrawCallback != null)) {
            mBgDrawCallback.draw(canvas, width, height);
        }
    }

    private void drawTxt(Canvas canvas, float width, float height) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Places the middle of the glyphs at the middle of the usable height. With height 100,
        // margin 20, ascent -14 and descent 4, the baseline is 9 + 40 - 4 = 45.
        float baseline = (fm.descent - fm.ascent) / 2 + (height - mTxtMarginBottom) / 2 - fm.descent;
        // Center alignment set in init makes width / 2 the horizontal middle of the text.
        canvas.drawText((mDay > 0) ? SText.getNumberString(mDay) : "", width / 2, baseline, mTextPaint);
    }

    private void drawFg(Canvas canvas, float width, float height) {
        if ((mDay > 0) && (mFgDrawCallback != null)) {
            mFgDrawCallback.draw(canvas, width, height);
        }
    }

    private void updatePaints() {
        if (mUpdPaintsCallback != null) {
            mUpdPaintsCallback.updatePaints(mTextPaint);
        }
    }

    private void init() {
        // Defaults are 14dp bold dark-gray centered text; the paint callback may change them
        // before each draw.
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(SScreen.dpToPx(14.0f));
        mTextPaint.setColor(0xff4a4a4a);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setupViews();
    }

    public SCalendarDayCell(Context context) {
        this(context, null);
    }

    public SCalendarDayCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarDayCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarDayCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();
        // Paints are updated before any drawing, so changes made by the callback apply to this
        // frame.
        updatePaints();
        drawBg(canvas, width, height);
        drawTxt(canvas, width, height);
        drawFg(canvas, width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w > 0) && (h > 0)) {
            setupViews();
        }
    }

    public void setDate(int date) {
        mDay = date;
        invalidate();
    }

    public void setDrawCallbacks(SCalendarFragment.UpdPaintsCallback updPaintsCallback,
                                 SCalendarFragment.DrawCallback bgDrawCallback, SCalendarFragment.DrawCallback fgDrawCallback) {
        mUpdPaintsCallback = updPaintsCallback;
        mBgDrawCallback = bgDrawCallback;
        mFgDrawCallback = fgDrawCallback;
        invalidate();
    }

    public void setTxtMarginBottom(float marginBottom) {
        mTxtMarginBottom = marginBottom;
        invalidate();
    }
}
