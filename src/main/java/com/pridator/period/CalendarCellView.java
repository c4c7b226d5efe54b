/*
 * Draws one day cell of a calendar page. update() runs first: it picks the text size and colors
 * for the day from its record and stores them in the paints. drawBg then paints a centered
 * selection bitmap when the cell is selected, plus a rounded 28dp square, and drawFg places a
 * small dot near that square's bottom edge. Every color stays 0, which Android draws as fully
 * transparent, unless depoch0 equals depoch1 and a record is found. initPaints must run before
 * update or either draw method, since they use the paints it creates.
 */
package com.pridator.period;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.calendarview.SCalendarCellView;

public class CalendarCellView extends SCalendarCellView {
    private static final String TAG = "CalendarCellView";
    private static final boolean DEBUG = false;

    private static final float BG_SIZE_DP = 28f;
    private static final float Y0_DP = 0.5f;

    private Paint mPaintSel;
    private Paint mPaintBg;
    private Paint mPaintDot;

    private Bitmap mBmpSel;

    /**
     * First day of the page whose records were last requested. It is -1 until a page is seen, so
     * the first in-page update always makes the request.
     */
    private int mPageMonthBegin = -1;

    private final RectF mRectF = new RectF();

    public CalendarCellView(Context context) {
        super(context);
    }

    @Override
    public void initPaints() {
        super.initPaints();

        mPaintSel = new Paint();
        mPaintSel.setAntiAlias(true);
        mPaintSel.setStyle(Paint.Style.STROKE);
        mPaintSel.setStrokeJoin(Paint.Join.ROUND);
        mPaintSel.setStrokeCap(Paint.Cap.ROUND);

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setStrokeWidth(SScreen.dpToPx(1));

        mPaintDot = new Paint();
        mPaintDot.setAntiAlias(true);
        mPaintDot.setStyle(Paint.Style.FILL);

        mBmpSel = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cal_sel_bg);
    }

    @Override
    public void drawBg(Canvas canvas, float width, float height) {
        if (selected) {
            if (mBmpSel != null) {
                // Centers the bitmap; if it is larger than the cell the offsets go negative and it
                // overhangs evenly on both sides.
                float x = (width - mBmpSel.getWidth()) / 2f;
                float y = (height - mBmpSel.getHeight()) / 2f;
                canvas.drawBitmap(mBmpSel, x, y, mPaintSel);
            }
        }

        float y0 = SScreen.dpToPx(Y0_DP);
        float r = SScreen.dpToPx(5.5f);
        float w = SScreen.dpToPx(BG_SIZE_DP);
        float x = (width - w) / 2f;
        // Centers the square in the height left below the y0 offset. For example, at 1px per dp
        // with height 40, y = 0.5 + (40 - 0.5 - 28) / 2 = 6.25.
        float y = y0 + (height - y0 - w) / 2f;
        mRectF.set(x, y, x + w, y + w);
        canvas.drawRoundRect(mRectF, r, r, mPaintBg);
    }

    @Override
    public void drawFg(Canvas canvas, float width, float height) {
        float y0 = SScreen.dpToPx(Y0_DP);
        float r = SScreen.dpToPx(3) / 2f;
        // The first part is the bottom edge of the square drawn in drawBg, so the dot of 3dp
        // diameter ends 3dp above it. With height 40 at 1px per dp, the bottom edge is 34.25 and
        // the dot center is 34.25 - 3 - 1.5 = 29.75.
        float dotY = y0 + (height - y0 + SScreen.dpToPx(BG_SIZE_DP)) / 2f - SScreen.dpToPx(3) - r;
        canvas.drawCircle(width / 2, dotY, r, mPaintDot);
    }

    @Override
    public boolean selectable(int depoch) {
        // Days for which inFuture is true cannot be selected.
        return !inFuture(depoch);
    }

    @Override
    public void update(int depoch, int depoch0, int depoch1) {
        super.update(depoch, depoch0, depoch1);
        log("SCalendarPage cell outside: " + depoch0);

        int txclr = 0, bgclr = 0, stclr = 0, dotclr = 0;
        if (depoch0 == depoch1) {
            log("SCalendarPage cell inside: " + depoch);
            int size = 12;
            if (isToday(depoch) || isSelected(depoch)) {
                size = 14;
            }
            textPaint.setTextSize(SScreen.dpToPx(size));

            DataController dc = DataController.major(getContext());

            // The page's month records are loaded into the cache (on a miss) only when this cell is
            // first drawn for a new page, keyed by the page's first day, not once per cell update.
            if (mPageMonthBegin != depoch0) {
                mPageMonthBegin = depoch0;
                dc.getCalendarRecord(depoch0);
            }

            Record rd = dc.getCalendarRecord(depoch);
            if (rd != null) {
                txclr = rd.getTextColor(getContext(), inFuture(depoch));
                bgclr = rd.getCalBg(getContext());
                stclr = rd.getStrokeColor(getContext());
                // The dot is colored only when the record reports events; otherwise it stays
                // transparent.
                if (!rd.hasNoEvent(dc)) {
                    dotclr = rd.getCalDot(getContext());
                }
            }
        }

        textPaint.setColor(txclr);

        // A nonzero stroke color turns the square into an outline in that color and ignores bgclr;
        // otherwise the square is filled with bgclr.
        if (stclr == 0) {
            mPaintBg.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintBg.setColor(bgclr);
        } else {
            mPaintBg.setStyle(Paint.Style.STROKE);
            mPaintBg.setColor(stclr);
        }
        mPaintDot.setColor(dotclr);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
