/*
 * Draws one weekday header cell of the calendar. In month mode it shows the long weekday name; in
 * week mode it shows a short name and can be tapped to select its day. update(beginDepoch,
 * localIndex) works out the cell's day, chooses its text and selected state, wires or removes the
 * click listener, and invalidates the view. onDraw calls drawBg, drawTxt and drawFg in that order.
 * drawBg, drawFg and update(int) are empty public methods that subclasses can override.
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

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SCalendarWeekView extends View {
    private static final String TAG = SCalendarWeekView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Gets the column index and its depoch when a selectable cell is tapped.
     */
    public interface EventHandler {
        void onSelected(int localIndex, int depoch);
    }

    /**
     * True until setupViews has run after a layout with a positive width.
     */
    private boolean mLayoutPending;
    private String mTxt;
    private boolean mWeekMode;
    /**
     * -1 until setDepochSel is called; isSelected compares a day against it.
     */
    private int mDepochSel;
    private EventHandler mEventHandler;

    protected final Rect rect;
    /**
     * Set to beginDepoch + localIndex in update; the click listener reads it when clicked, so it
     * uses the value from the latest update.
     */
    protected int depoch;

    protected boolean selected;

    protected TextPaint textPaint;

    public SCalendarWeekView(Context context) {
        this(context, null, 0);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selected = false;
        rect = new Rect();
        mTxt = "";
        mWeekMode = false;
        mDepochSel = -1;
        init();
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        selected = false;
        rect = new Rect();
        mTxt = "";
        mWeekMode = false;
        mDepochSel = -1;
        init();
    }

    /**
     * The layout listener stays registered, but mLayoutPending makes setupViews run only once.
     */
    private void init() {
        initPaints();
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // Defer view setup until the first layout gives a real width
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!mLayoutPending || getWidth() <= 0) {
                return;
            }

            mLayoutPending = false;
            setupViews();
        });
    }

    private void setupViews() {

    }

    public void drawBg(Canvas canvas, float width, float height) {

    }

    public void drawFg(Canvas canvas, float width, float height) {

    }

    /**
     * Centres the text in the area below the top margin. With height 40 and margin 4, the centre
     * is 4 + 36/2 = 22. With ascent -11 and descent 3, the baseline is 22 + 14/2 - 3 = 26, which
     * centres the glyph box on 22.
     */
    public void drawTxt(Canvas canvas, float width, float height) {
        if (mTxt == null || mTxt.isEmpty()) {
            return;
        }
        float topMargin = getTxtMarginTop();
        float top = topMargin + (height - topMargin) / 2f;
        Paint.FontMetrics font = textPaint.getFontMetrics();
        float baseline = top + (font.descent - font.ascent) / 2f - font.descent;
        canvas.drawText(mTxt, width / 2f, baseline, textPaint);
    }

    /**
     * For zh-cn and zh-tw it uses the string resources slib_w0 to slib_w6; for other languages it
     * formats a weekday with the "EE" pattern. Any index outside 0-6 returns "".
     */
    public String getShortWeekString(int index) {
        if (index < 0 || index >= 7) {
            return "";
        }

        String lang = SAppInfo.getLang();
        if (lang.equals("zh-cn") || lang.equals("zh-tw")) {
            switch (index) {
                case 0:
                    return getContext().getString(R.string.slib_w0);
                case 1:
                    return getContext().getString(R.string.slib_w1);
                case 2:
                    return getContext().getString(R.string.slib_w2);
                case 3:
                    return getContext().getString(R.string.slib_w3);
                case 4:
                    return getContext().getString(R.string.slib_w4);
                case 5:
                    return getContext().getString(R.string.slib_w5);
                case 6:
                    return getContext().getString(R.string.slib_w6);
                default:
                    break;
            }
            return "";
        }

        // March 1, 2020 is a Sunday, so index 0 maps to Sunday
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from zero, so 2 is March and index 0 gives March 1.
        calendar.set(2020, 2, index + 1);
        return simpleDateFormat.format(calendar.getTimeInMillis());
    }

    public String getText() {
        return mTxt;
    }

    public float getTxtMarginTop() {
        return SScreen.dpToPx(4.0f);
    }

    /**
     * Same date lookup as getShortWeekString, with the "EEE" pattern and no resource case.
     */
    public String getWeekString(int index) {
        if (index < 0 || index >= 7) {
            return "";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, 2, index + 1);
        return simpleDateFormat.format(calendar.getTimeInMillis());
    }

    /**
     * inFuture, inPast and isToday all compare against SDateTime.getDepoch(0), the value isToday
     * treats as today.
     */
    public boolean inFuture(int depoch) {
        return SDateTime.getDepoch(0) < depoch;
    }

    public boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }

    public void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(12.0f));

        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCalWeekText));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    public boolean isToday(int depoch) {
        return SDateTime.getDepoch(0) == depoch;
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        drawBg(canvas, width, height);
        drawTxt(canvas, width, height);
        drawFg(canvas, width, height);
    }

    /**
     * Only week mode marks the cell selected and makes it clickable; in month mode any old
     * listener is removed so a reused view cannot still fire.
     */
    public void update(int beginDepoch, int localIndex) {
        depoch = beginDepoch + localIndex;

        String txt;
        if (mWeekMode) {
            txt = getShortWeekString(localIndex);
            selected = isSelected(depoch);
        } else {
            txt = getWeekString(localIndex);
            selected = false;
        }
        setText(txt);
        // Hook for subclasses; it runs after the text and selection are set and before the
        // listener is wired.
        update(localIndex);

        if (selectable()) {
            setOnClickListener(view -> {
                if (mEventHandler != null) {
                    mEventHandler.onSelected(localIndex, depoch);
                }
            });
        } else {
            setOnClickListener(null);
        }
        invalidate();
    }

    public void update(int localIndex) {
    }

    /**
     * True only in week mode; a subclass can override this to change which cells accept clicks.
     */
    public boolean selectable() {
        return mWeekMode;
    }

    public void setDepochSel(int depoch) {
        mDepochSel = depoch;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * A null text is ignored and the previous text stays.
     */
    public void setText(String txt) {
        if (txt != null) {
            mTxt = txt;
        }
    }

    /**
     * Does not recompute the text or the listener; update must run again for those to follow the
     * new mode.
     */
    public void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        invalidate();
    }
}
