/*
 * A calendar page that lays out a seven-column grid of cells: six rows for a month, or, in week
 * mode, one row of cells beneath seven header views. setupViews builds children only once dims and
 * an EventHandler are set. It posts the build 10 ms later, where it removes old children, creates
 * new ones through the handler's factories, places them with setX/setY and then calls update().
 * Child indices are the contract between building and updating: in week mode children 0–6 are
 * headers and 7–13 are cells, otherwise cell (row, col) is child row*7+col. Each update pushes the
 * selection and range into every cell. Cell and header clicks are forwarded through the page's
 * handler.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

public class SCalendarPage extends RelativeLayout {
    private static final String TAG = "SCalendarPage";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    static final int ROW_TOTAL = 6;
    private static final int COL_TOTAL = 7;

    public interface EventHandler {
        void onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
        SCalendarCellView newCellView(Context context);
        SCalendarWeekView newWeekView(Context context);
    }

    private EventHandler mEventHandler;
    /**
     * In month mode this is treated as the first day of the shown month, because in-month cells
     * get it as their month begin. In week mode it is the day in column 0.
     */
    private int mBeginDepoch;
    private boolean mLayoutPending;
    private boolean mIsRtl;
    private boolean mWeekMode = false;
    /**
     * Stays false until the first posted build finishes, so update() is a no-op before any
     * children exist.
     */
    private boolean mViewsReady;
    private SCalendarView.Dims mDims;
    private int mDepochSel = -1;
    private int mMinDepoch = 0;
    private int mMaxDepoch = 0;

    public SCalendarPage(Context context) {
        this(context, null);
    }

    public SCalendarPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Converts the depoch to its day-start epoch, takes that epoch's month start, and converts
     * back to a depoch.
     */
    private int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        int epochMonthBegin = SDateTime.getMonthBegin(epoch);
        int depochMonthBegin = SDateTime.getDepoch(epochMonthBegin);
        log("epoch " + epochMonthBegin + " -> " + depochMonthBegin);
        return depochMonthBegin;
    }

    /**
     * RTL is read once here and not re-read later.
     */
    private void init() {
        mIsRtl = SScreen.isRTL();

        mViewsReady = false;
        // At construction mDims and the handler are still null, so setupViews would return at once
        // here. The real build comes from the listener, init or setDims.
        if ((getWidth() > 0) && (getHeight() > 0)) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && (getWidth() > 0) && (getHeight() > 0)) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    /**
     * An early return leaves mLayoutPending cleared, so a later setDims or init(…) call has to
     * retry the build.
     */
    private void setupViews() {
        if (mDims == null)
            return;
        if (mEventHandler == null)
            return;

        // Each call posts its own rebuild, and every posted runnable clears and recreates all
        // children.
        postDelayed(() -> {
            // Clearing first makes child indices restart at 0, which the index math below relies
            // on.
            removeAllViews();
            int rowCount = 0;
            if (mWeekMode) {
                // week mode has a single row of cells below the week header
                rowCount = 1;
                for (int col = 0; col < COL_TOTAL; col++) {
                    SCalendarWeekView weekView = mEventHandler.newWeekView(getContext());
                    weekView.setWeekMode(mWeekMode);
                    weekView.setDepochSel(mDepochSel);
                    // Header clicks report row 0 and go to onSelected. There is no blank case for
                    // headers.
                    weekView.setEventHandler((col1, depoch) -> {
                        if (mEventHandler != null)
                            mEventHandler.onSelected(depoch, 0, col1);
                    });
                    addView(weekView);
                }
            } else {
                rowCount = ROW_TOTAL;
            }
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < COL_TOTAL; col++) {
                    SCalendarCellView cellView = mEventHandler.newCellView(getContext());
                    cellView.setWeekMode(mWeekMode);
                    cellView.setDepochSel(mDepochSel);
                    cellView.setEventHandler(new SCalendarCellView.EventHandler() {
                        @Override
                        public void onSelected(int depoch, int row, int col) {
                            if (mEventHandler != null) {
                                mEventHandler.onSelected(depoch, row, col);
                            }
                        }

                        @Override
                        public void onBlankClicked(int depoch, int row, int col) {
                            if (mEventHandler != null) {
                                mEventHandler.onBlankClicked(depoch, row, col);
                            }
                        }
                    });
                    addView(cellView);
                }
            }

            // Set before positioning so the update() at the end of this runnable fills the new
            // cells.
            mViewsReady = true;

            // Integer division leaves leftover pixels. For example, width 1000 gives cw 142 and 6
            // unused px.
            int cw = getWidth() / COL_TOTAL;
            int ch0 = 0;
            int headerRows = 0;
            if (mWeekMode) {
                // In week mode the header height offsets every cell row by ch0. Month mode starts
                // cells at y 0.
                ch0 = SScreen.dp2Px(mDims.weekHeightDp);
                headerRows = 1;
                for (int col = 0; col < COL_TOTAL; col++) {
                    SCalendarWeekView view0 = (SCalendarWeekView) getChildAt(col);
                    if (view0 != null) {
                        ViewGroup.LayoutParams lp0 = view0.getLayoutParams();
                        lp0.width = cw;
                        lp0.height = ch0;
                        view0.setLayoutParams(lp0);
                        int x = cw * col;
                        if (mIsRtl)
                            x *= -1;
                        view0.setX(x);
                        view0.setY(0);
                    }
                }
            }
            // Cell height comes from dims, not from dividing the page height.
            int ch1 = SScreen.dp2Px(mDims.cellHeightDp);
            for (int row = 0; row < rowCount; row++) {
                int y = ch1 * row + ch0;
                for (int col = 0; col < COL_TOTAL; col++) {
                    // The header row shifts cell indices by seven. For example, week mode, row 0,
                    // col 3 gives child (0+1)*7+3 = 10.
                    SCalendarCellView view0 = (SCalendarCellView) getChildAt(((row + headerRows) * COL_TOTAL) + col);
                    // A missing child ends only the current row, and the next row is still tried.
                    if (view0 == null)
                        break;
                    ViewGroup.LayoutParams lp0 = view0.getLayoutParams();
                    lp0.width = cw;
                    lp0.height = ch1;
                    view0.setLayoutParams(lp0);
                    int x = cw * col;
                    if (mIsRtl)
                        x *= -1;
                    view0.setX(x);
                    view0.setY(y);
                }
            }
            update();
        }, 10);
    }

    /**
     * Builds immediately if the page is already sized. Otherwise the layout listener or setDims
     * triggers the build later.
     */
    public void init(int beginDepoch, EventHandler eventHandler) {
        mBeginDepoch = beginDepoch;
        mEventHandler = eventHandler;

        if ((getWidth() > 0) && (getHeight() > 0)) {
            mLayoutPending = false;
            setupViews();
        }
    }

    public int getBeginDepoch() {
        return mBeginDepoch;
    }

    /**
     * In RTL the column is mirrored. For example, month mode with width 700 and height 600 gives
     * cw 100 and ch 100, so (row 2, col 0) centres at (50, 250), or at x 650 in RTL.
     */
    public PointF getCenterPoint(int row, int col) {
        if (mIsRtl)
            col = COL_TOTAL - 1 - col;
        float cw = getWidth() / (float) COL_TOTAL;
        log("getCenterPoint cw " + cw);
        // In week mode the cell row starts below the weekday header row.
        float r = mWeekMode ? 1f : ROW_TOTAL;
        float y0 = mWeekMode ? SScreen.dp2Px(mDims.weekHeightDp) : 0;
        float ch = (getHeight() - y0) / r;
        log("getCenterPoint rh " + ch);
        float x = cw / 2 + col * cw;
        log("getCenterPoint x " + x);
        float y = y0 + ch / 2 + row * ch;
        log("getCenterPoint y " + y);
        return new PointF(x, y);
    }

    /**
     * Triggers a build attempt at once, which proceeds only if the handler is already set.
     */
    public void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        setupViews();
    }

    /**
     * Only stored here. Cells pick it up at the next update().
     */
    public void setDepochSel(int depochSel) {
        mDepochSel = depochSel;
    }

    public void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
    }

    /**
     * The row count and child layout depend on the mode, so the page is rebuilt. While layout is
     * pending, the first layout builds with the new mode instead.
     */
    public void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        if (!mLayoutPending)
            setupViews();
    }

    private void updateMonthMode() {
        // Because months have at most 31 days, mBeginDepoch+31 lands in the next month and
        // mBeginDepoch-1 in the previous one, so these give those months' first days.
        int depochMonthNext = getMonthBegin(mBeginDepoch + 31);
        int depochMonthPrev = getMonthBegin(mBeginDepoch - 1);
        log("SCalendarPage update " + mBeginDepoch + " p" + depochMonthPrev + " n" + depochMonthNext);
        for (int row = 0; row < ROW_TOTAL; row++) {
            for (int col = 0; col < COL_TOTAL; col++) {
                SCalendarCellView cellView = (SCalendarCellView) getChildAt((row * COL_TOTAL) + col);
                if (cellView == null)
                    continue;
                // Shifts back by the first day's weekday value so the grid starts on a week
                // boundary. For example, weekday 3 and mBeginDepoch 1000 give 997 at (0,0) and
                // 1000 at (0,3).
                int depoch = (mBeginDepoch + (row * COL_TOTAL) + col) - SDateTime.getDepochWeekday(mBeginDepoch);
                int depochMonthSelBegin = mBeginDepoch;
                // Leading days get the previous month's begin and trailing days the next month's
                // begin. So only days from mBeginDepoch up to the next month's begin match the
                // page month and show a number.
                if (depoch < mBeginDepoch)
                    depochMonthSelBegin = depochMonthPrev;
                else if (depoch >= depochMonthNext)
                    depochMonthSelBegin = depochMonthNext;
                log("(" + row + "," + col + ") depoch " + depoch);
                cellView.setDepochSel(mDepochSel);
                cellView.setRange(mMinDepoch, mMaxDepoch);
                // The page month is passed as pageMonthBegin and the day's own month as
                // monthBegin, so the cell can tell padding days apart.
                cellView.update(mBeginDepoch, depoch, row, col, depochMonthSelBegin);
            }
        }
    }

    private void updateWeekMode() {
        for (int col = 0; col < COL_TOTAL; col++) {
            SCalendarWeekView weekView = (SCalendarWeekView) getChildAt(col);
            if (weekView == null)
                continue;
            weekView.setDepochSel(mDepochSel);
            weekView.update(mBeginDepoch, col);
        }
        // In week mode the page month is the month of the column-0 day. Each cell still passes its
        // own month begin, so day numbers stay correct across a month boundary.
        int depochMonthSelBegin = getMonthBegin(mBeginDepoch);
        for (int col = 0; col < COL_TOTAL; col++) {
            // Cells sit after the seven header views.
            SCalendarCellView cellView = (SCalendarCellView) getChildAt(col + COL_TOTAL);
            if (cellView == null)
                continue;
            int depoch = mBeginDepoch + col;
            int depochMonthBegin = getMonthBegin(depoch);
            log("(w0," + col + ") depoch " + depoch);
            cellView.setDepochSel(mDepochSel);
            cellView.setRange(mMinDepoch, mMaxDepoch);
            cellView.update(depochMonthSelBegin, depoch, 0, col, depochMonthBegin);
        }
    }

    /**
     * Called at the end of each build, and by callers after they change the selection or range.
     */
    public void update() {
        if (!mViewsReady)
            return;
        if (mWeekMode)
            updateWeekMode();
        else
            updateMonthMode();
    }
}
