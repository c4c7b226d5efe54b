/*
 * A single day cell of a calendar grid, drawn as centered text between overridable background and
 * foreground hooks. A page pushes the selection and range in, then calls the five-argument update.
 * That update decides whether the day belongs to the shown month (week mode always counts), sets
 * the day number and the selected flag, runs the three-argument subclass hook, and installs a
 * click listener that forwards to the EventHandler. Subclasses change behaviour through
 * selectable, the draw hooks, initPaints and the hook update. Dates are depoch integers compared
 * with SDateTime.getDepoch(0) as today.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.util.Locale;

public class SCalendarCellView extends View {
    private static final String TAG = "SCalendarCellView";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }

    private EventHandler mEventHandler;
    private boolean mLayoutPending;
    /**
     * Computed in update() and not read in this class, so subclasses can use it in their draw
     * hooks.
     */
    protected boolean selected = false;
    protected TextPaint textPaint;
    protected String mTxt = "";
    private boolean mWeekMode = false;
    /**
     * A bound of 0 means that side is open; see inRange.
     */
    private int mMinDepoch = 0;
    private int mMaxDepoch = 0;
    /**
     * Starts at -1, so no day matches as selected until setDepochSel is called.
     */
    private int mDepochSel = -1;
    private final Rect mRect = new Rect();

    public SCalendarCellView(Context context) {
        this(context, null);
    }

    public SCalendarCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Defers setupViews until the view has a nonzero width. The layout listener runs it once, then
     * clears the pending flag so later layouts skip it.
     */
    private void init() {
        initPaints();

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * Today is read fresh on each call, so the results follow the clock.
     */
    public boolean inFuture(int depoch) {
        int depochToday = SDateTime.getDepoch(0);
        return depochToday < depoch;
    }
    public boolean inPast(int depoch) {
        int depochToday = SDateTime.getDepoch(0);
        return depochToday > depoch;
    }

    public boolean isToday(int depoch) {
        int depochToday = SDateTime.getDepoch(0);
        return depochToday == depoch;
    }

    public boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    /**
     * For example, with min 0 and max 100, depoch 5 is in range because the zero min is ignored,
     * and 150 is out.
     */
    public boolean inRange(int depoch) {
        return !((mMinDepoch > 0) && (depoch < mMinDepoch))
                && !((mMaxDepoch > 0) && (depoch > mMaxDepoch));
    }

    /**
     * Always true here. A subclass can override it to make in-month cells ignore clicks.
     */
    public boolean selectable(int depoch) {
        return true;
    }

    public void update(int pageMonthBegin, int depoch, int row, int col, int monthBegin) {
        log("SCalendarPage cell mDepochSel: " + mDepochSel);
        boolean inCurrentMonth;
        if (pageMonthBegin == monthBegin) {
            inCurrentMonth = true;
        } else {
            inCurrentMonth = false;
        }
        log("SCalendarPage cell pageMonthBegin: " + pageMonthBegin);
        log("SCalendarPage cell inCurrentMonth: " + inCurrentMonth);
        // Out-of-month cells in month mode are never marked selected, even when their depoch
        // equals the selection.
        selected = (mWeekMode || inCurrentMonth) && isSelected(depoch);
        // Month-mode padding days from neighbouring months show blank text.
        if (!mWeekMode && !inCurrentMonth)
            setText("");
        else {
            // Counts from the month's first day. For example, monthBegin 1000 and depoch 1004 give
            // the text "5".
            int day = (depoch - monthBegin) + 1;
            setText(String.format(Locale.getDefault(), "%d", day));
        }
        // The subclass hook runs after the text and selected flag are set, so it can read them.
        // Note its argument order: depoch first, then the page month.
        update(depoch, pageMonthBegin, monthBegin);
        // The listener is replaced on every update and captures this call's values. A blank-cell
        // click reports onBlankClicked whatever selectable() says.
        setOnClickListener(v -> {
            if (mWeekMode || inCurrentMonth) {
                if (selectable(depoch)) {
                    if (mEventHandler != null)
                        mEventHandler.onSelected(depoch, row, col);
                }
            } else {
                if (mEventHandler != null)
                    mEventHandler.onBlankClicked(depoch, row, col);
            }
        });
        invalidate();
    }

    public void update(int depoch, int monthSelBegin, int monthBegin) {}

    /**
     * A null argument keeps the previous text.
     */
    public void setText(String txt) {
        if (txt != null)
            mTxt = txt;
    }

    public void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
    }

    public void setDepochSel(int depochSel) {
        mDepochSel = depochSel;
    }

    public void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(14));
        textPaint.setColor(0xff4a4a4a);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void drawBg(Canvas canvas, float w, float h) {}

    public void drawFg(Canvas canvas, float w, float h) {}

    public void drawTxt(Canvas canvas, float w, float h) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float fh = fm.descent - fm.ascent;
        // Puts the text's vertical centre at h/2. For example, h 100, ascent -30 and descent 10
        // give fh 40 and a baseline of 60, so the glyphs span 30 to 70.
        float txtY = h / 2 + fh / 2 - fm.descent;
        canvas.drawText(mTxt, w / 2, txtY, textPaint);
    }

    /**
     * Background, then text, then foreground, so drawFg can paint over the number.
     */
    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        drawBg(canvas, w, h);
        drawTxt(canvas, w, h);
        drawFg(canvas, w, h);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Only triggers a redraw. The text and selected flag change on the next update() call.
     */
    public void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        invalidate();
    }

    private void setupViews() {}
}
