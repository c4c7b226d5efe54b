/*
 * Calendar widget inflated from one layout: a header with a month title and previous, next and
 * today buttons, a row of seven weekday labels, and an SCalendarViewPager of day pages. View setup
 * waits until the widget has a nonzero size; setupViews then draws the header, weekdays and
 * current page and scrolls to the selection. The pager gets its size and its event bridge only
 * from init(EventHandler); the bridge records the shown page's begin day-epoch in
 * mPageBeginDepoch, refreshes header and weekdays and forwards events to the caller's handler.
 * Selection lives in mDepochSel, -1 meaning none, and is pushed to the pager on every change.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SCalendarView extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarView";

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, TAG + ": " + msg);
    }

    /**
     * Sizes in dp; at the use sites a height of zero or less or a negative padding falls back to
     * the matching default.
     */
    public static class Dims {
        public static final float DEFAULT_WEEK_HEIGHT_DP = 34;
        public static final float DEFAULT_CELL_HEIGHT_DP = 55;
        public static final float DEFAULT_W_PADDING_DP = 5;

        public float weekHeightDp = DEFAULT_WEEK_HEIGHT_DP;
        public float cellHeightDp = DEFAULT_CELL_HEIGHT_DP;
        public float wPaddingDp = DEFAULT_W_PADDING_DP;
    }

    /**
     * The boolean from onSelected decides whether the view redraws after a selection: true
     * triggers update.
     */
    public interface EventHandler {
        void onBlankClicked(int depoch, int row, int col);
        void onPageChanged(int depoch);
        void onScrollStatusChanged(boolean scrolling);
        boolean onSelected(int depoch, int row, int col);
    }

    private boolean mIsRtl;
    private boolean mWeekMode = false;
    private int mDepochSel = -1;
    private EventHandler mEventHandler;

    private SCalendarViewPager mCalendarViewPager;

    /**
     * Begin day-epoch of the page on screen, set by the pager bridge's onPageChanged; in week mode
     * the first of its seven days.
     */
    private int mPageBeginDepoch = 0;
    /**
     * True until the view first has a nonzero size; update does nothing while it is set.
     */
    private boolean mLayoutPending;

    private Dims mDims;

    public SCalendarView(Context context) {
        this(context, null);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Round-trips through SDateTime: start of that day, then start of its month, then back to a
     * day-epoch.
     */
    private static int getMonthBegin(int depoch) {
        int dayBeginE = SDateTime.getDayBeginEpoch(depoch);
        int monthBeginE = SDateTime.getMonthBegin(dayBeginE);
        log("epoch " + monthBeginE);
        return SDateTime.getDepoch(monthBeginE);
    }

    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");
        View curV = this;
        // Climbs ancestors until a ViewPager2 is found or the parent is not a View, such as the
        // window root, which yields null.
        while (curV.getParent() != null) {
            log("================> PARENT check");
            if (curV.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return ((ViewPager2) curV.getParent());
            }
            if (curV.getParent() != null && curV.getParent() instanceof View) {
                curV = (View) curV.getParent();
                continue;
            }
            log("getParentViewPager FAIL1");
            return null;
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        inflate(getContext(), R.layout.slib_lay_calendar_view, this);

        // When the view already has a size, setup runs now; otherwise the listener below runs it
        // once on the first layout with a size.
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // Fires on every layout but acts only once, because setupViews is preceded by clearing
        // mLayoutPending.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });

        // dims() returns null unless a subclass overrides it, giving default Dims; mDims must be
        // set before the pager and weekday row read it.
        mDims = dims();
        if (mDims == null) mDims = new Dims();

        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);
        mCalendarViewPager.setDims(mDims);

        initHeader();
        initWeeks();
    }

    private void initWeeks() {
        ViewGroup viewGroup = findViewById(R.id.slib_cv_lay_weeks);
        if (mWeekMode) {
            viewGroup.setVisibility(GONE);
        } else {
            viewGroup.setVisibility(VISIBLE);
            int padding = SScreen.dp2Px(mDims.wPaddingDp >= 0 ? mDims.wPaddingDp : Dims.DEFAULT_W_PADDING_DP);
            viewGroup.setPadding(padding, 0, padding, 0);
            // Clearing first keeps repeated calls, as from setWeekMode, from stacking more than
            // seven labels.
            viewGroup.removeAllViews();
            for (int i = 0; i < 7; ++i) {
                SCalendarWeekView weekView = newWeekView(getContext());
                weekView.setWeekMode(mWeekMode);
                weekView.setDepochSel(mDepochSel);
                // Clicks on weekday labels are given an empty handler, so they do nothing.
                weekView.setEventHandler((localIndex, depoch) -> {
                });
                viewGroup.addView(weekView);
            }
        }
    }

    private void setupViews() {
        updateHeader(mPageBeginDepoch);
        updateWeeks();
        update();
        // Selection is applied after the current page is drawn; with no selection -1 is passed on.
        scrollTo(mDepochSel);
    }

    private void updateViewPagerSize() {
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) mCalendarViewPager.getLayoutParams();
        // With default dims, week mode is 55 + 34 = 89 dp tall in pixels, and month mode is 55 dp
        // times SCalendarPage.ROW_TOTAL.
        int cellHeight = SScreen.dp2Px(mDims.cellHeightDp > 0 ? mDims.cellHeightDp : Dims.DEFAULT_CELL_HEIGHT_DP);
        if (mWeekMode) {
            int weekHeight = SScreen.dp2Px(mDims.weekHeightDp > 0 ? mDims.weekHeightDp : Dims.DEFAULT_WEEK_HEIGHT_DP);
            lp.height = cellHeight + weekHeight;
        } else {
            lp.height = cellHeight * SCalendarPage.ROW_TOTAL;
        }
        int padding = SScreen.dp2Px(mDims.wPaddingDp >= 0 ? mDims.wPaddingDp : Dims.DEFAULT_W_PADDING_DP);
        lp.leftMargin = padding;
        lp.rightMargin = padding;
        mCalendarViewPager.setLayoutParams(lp);
    }

    private void updateWeeks() {
        ViewGroup viewGroup = findViewById(R.id.slib_cv_lay_weeks);
        // Skips when fewer than seven labels exist, as after week mode hid the row without filling
        // it.
        if (viewGroup.getChildCount() < 7) return;
        int wPadding = SScreen.dp2Px(mDims.wPaddingDp >= 0 ? mDims.wPaddingDp : Dims.DEFAULT_W_PADDING_DP);
        // Example: width 1080 px and padding 15 px give (1080 - 30) / 7 = 150 px per label.
        int cellWidth = (getWidth() - (wPadding * 2)) / 7;
        int weekHeight = SScreen.dp2Px(mDims.weekHeightDp > 0 ? mDims.weekHeightDp : Dims.DEFAULT_WEEK_HEIGHT_DP);
        for (int i = 0; i < 7; ++i) {
            SCalendarWeekView child = (SCalendarWeekView) viewGroup.getChildAt(i);
            if (child != null) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                lp.width = cellWidth;
                lp.height = weekHeight;
                child.setLayoutParams(lp);
                // Each label gets the page's begin day-epoch and its column index, 0 to 6.
                child.update(mPageBeginDepoch, i);
            }
        }
    }

    @Nullable
    public PointF getCenterPoint(int row, int col) {
        if (mCalendarViewPager != null) {
            // The pager reports a point relative to itself; adding its left and top converts it to
            // this view's coordinates.
            PointF point = mCalendarViewPager.getCenterPoint(row, col);
            point.x += mCalendarViewPager.getLeft();
            point.y += mCalendarViewPager.getTop();
            return point;
        }
        return null;
    }

    public int getCurMonthBegin() {
        if (mCalendarViewPager == null) return 0;
        return mCalendarViewPager.getCurMonthBegin();
    }

    public int getDepochSel() {
        return mDepochSel;
    }

    public void initHeader() {
        View view = findViewById(R.id.slib_cv_sib_prev);
        if (view != null) {
            view.setOnClickListener(v -> {
                log("onPrevBtnClicked");
                onPrevBtnClicked();
            });
        }

        view = findViewById(R.id.slib_cv_sib_next);
        if (view != null) {
            view.setOnClickListener(v -> {
                log("onNextBtnClicked");
                onNextBtnClicked();
            });
        }

        view = findViewById(R.id.slib_cv_sib_back_today);
        if (view != null) {
            view.setOnClickListener(v -> {
                returnToday();
            });
        }
    }

    public boolean isSelDateInCurPage() {
        if (mWeekMode) {
            // For a page beginning at 100 this covers day-epochs 100 through 106.
            return mDepochSel >= mPageBeginDepoch && mDepochSel < (mPageBeginDepoch + 7);
        }
        return SCalendarViewPager.getMonthBegin(mPageBeginDepoch) ==
                SCalendarViewPager.getMonthBegin(mDepochSel);
    }

    public boolean isTodayInCurPage() {
        // SDateTime.getDepoch(0) is the same value returnToday selects.
        int depoch = SDateTime.getDepoch(0);
        if (mWeekMode) {
            return depoch >= mPageBeginDepoch && depoch < (mPageBeginDepoch + 7);
        }
        return SCalendarViewPager.getMonthBegin(mPageBeginDepoch) ==
                SCalendarViewPager.getMonthBegin(depoch);
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    public SCalendarCellView newCellView(Context context) {
        return new SCalendarCellView(context);
    }

    public SCalendarWeekView newWeekView(Context context) {
        return new SCalendarWeekView(context);
    }

    /**
     * Hook for subclasses; the null returned here makes init use default Dims.
     */
    public Dims dims() {
        return null;
    }

    public void nextMonth() {
        if (mCalendarViewPager != null) {
            // Direction is swapped under right-to-left so next and previous match the adapter's
            // mirrored page order.
            if (mIsRtl) mCalendarViewPager.arrowScroll(View.FOCUS_LEFT);
            else mCalendarViewPager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log("onInterceptTouchEvent");
        ViewPager2 parentVp = getParentViewPager();
        if (parentVp != null) {
            // Inside a ViewPager2 this stops ancestors, including that pager, from intercepting
            // this gesture so swipes reach the calendar; returning false still lets children
            // receive the events. The parent walk runs on every intercepted event.
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    public void onNextBtnClicked() {
        nextMonth();
    }

    public void onPrevBtnClicked() {
        prevMonth();
    }

    public void prevMonth() {
        if (mCalendarViewPager != null) {
            if (mIsRtl) mCalendarViewPager.arrowScroll(View.FOCUS_RIGHT);
            else mCalendarViewPager.arrowScroll(View.FOCUS_LEFT);
        }
    }

    public void returnToday() {
        returnToday(true);
    }

    public void scrollTo(int depoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.scrollToDepoch(depoch);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void select(int depoch) {
        select(depoch, -1, -1);
    }

    /**
     * row and col are -1 when the selection comes from code rather than a tapped cell.
     */
    private void select(int depoch, int row, int col) {
        mDepochSel = depoch;
        if (mCalendarViewPager != null) mCalendarViewPager.setDepochSel(mDepochSel);
        if (mEventHandler != null) {
            // With no handler the selection is stored and passed to the pager but not redrawn.
            if (mEventHandler.onSelected(mDepochSel, row, col)) {
                update();
            }
        }
    }

    public void setRange(int begin, int end) {
        if (mCalendarViewPager != null) mCalendarViewPager.setRange(begin, end);
    }

    public void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        if (mCalendarViewPager == null) return;
        // Order matters: the weekday row is rebuilt or hidden and the pager resized before the
        // pager switches mode.
        initWeeks();
        updateViewPagerSize();
        mCalendarViewPager.setWeekMode(weekMode);
    }

    public void unSelect(boolean shouldUpdate) {
        mDepochSel = -1;
        if (mCalendarViewPager != null) mCalendarViewPager.setDepochSel(-1);
        if (shouldUpdate) update();
    }

    public void update() {
        // Until layout gives a size, setupViews does the first draw, so an early update is
        // skipped.
        if (mLayoutPending) return;
        log("update");
        updateHeader(mPageBeginDepoch);

        // Only the page on screen is redrawn; others pick up changes when they are shown.
        if (mCalendarViewPager != null) mCalendarViewPager.updateCurPage();
    }

    public void updateHeader(int depoch) {
        TextView textView;
        textView = findViewById(R.id.slib_cv_tv_month);
        if (textView != null) {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
            sdf.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            // Day epoch to milliseconds
            textView.setText(sdf.format(depoch * 86400000L));
        }
    }

    public void returnToday(boolean shouldRespond) {
        mDepochSel = SDateTime.getDepoch(0);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(mDepochSel);
            mCalendarViewPager.scrollToDepoch(mDepochSel);
        }
        if (shouldRespond && mEventHandler != null) {
            if (mEventHandler.onSelected(mDepochSel, -1, -1)) update();
        } else {
            update();
        }
    }

    public void init(EventHandler eventHandler) {
        // Pager height depends on mWeekMode and mDims, so the current mode's size is applied
        // before the bridge is installed.
        updateViewPagerSize();
        mEventHandler = eventHandler;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.init(new SCalendarViewPager.EventHandler() {
                @Override
                public SCalendarCellView newCellView(Context context) {
                    return SCalendarView.this.newCellView(context);
                }

                @Override
                public SCalendarWeekView newWeekView(Context context) {
                    return SCalendarView.this.newWeekView(context);
                }

                @Override
                public void onBlankClicked(int depoch, int row, int col) {
                    if (mEventHandler != null) mEventHandler.onBlankClicked(depoch, row, col);
                }

                @Override
                public void onPageChanged(int depoch) {
                    // Page state is stored first so updateHeader, updateWeeks and the final update
                    // all read the new page; the caller is notified before that last redraw.
                    mPageBeginDepoch = depoch;
                    updateHeader(mPageBeginDepoch);
                    updateWeeks();
                    if (mEventHandler != null) mEventHandler.onPageChanged(depoch);
                    update();
                }

                @Override
                public void onScrollStatusChanged(boolean scrolling) {
                    if (mEventHandler != null) mEventHandler.onScrollStatusChanged(scrolling);
                }

                @Override
                public void onSelected(int depoch, int row, int col) {
                    select(depoch, row, col);
                }
            });
        }
    }
}
