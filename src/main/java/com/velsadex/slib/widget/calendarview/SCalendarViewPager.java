/*
 * Shows calendar pages in a ViewPager, each keyed by the depoch of its first day: a month begin,
 * or a week begin in week mode. init(EventHandler) builds the adapter, adds the starting page and
 * then calls tryCreatePage. That posted task clamps the current begin into the min/max range and
 * fills in pages on both sides. Swiping runs pageChanged, which stores the shown page's begin in
 * mDepochBegin, reports it and preloads more pages near either end. Setters keep their values in
 * fields and also pass them to the adapter once it exists; setWeekMode converts the current begin
 * and rebuilds every page through reset.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarViewPager extends ViewPager {
    private static final String TAG = SCalendarViewPager.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Callbacks to the host. The two factories build the views for each page; when no handler is
     * set, plain SCalendarCellView and SCalendarWeekView are used instead.
     */
    public interface EventHandler {
        void onScrollStatusChanged(boolean scrolling);
        SCalendarWeekView newWeekView(Context context);
        SCalendarCellView newCellView(Context context);

        void onPageChanged(int depoch);

        void onBlankClicked(int depoch, int row, int col);
        void onSelected(int depoch, int row, int col);
    }

    /**
     * While true, page selections do not reach pageChanged; in the code shown it is only ever set
     * to false.
     */
    private boolean mHandlingPages;

    /**
     * Number of tryCreatePage loop passes; each pass can add one page before the current one and
     * one after it.
     */
    private static final int PAGE_PRELOAD_SPAN = 6;
    /**
     * pageChanged preloads when the current index is this close to either end; with 13 pages,
     * indices 0-3 and 9-12 trigger it.
     */
    private static final int PAGE_PRELOAD_EDGE = 4;

    private boolean mWeekMode = false;
    private int mDepochSel;
    /**
     * Begin depoch of the current page; pageChanged, tryCreatePage, setRange, scrollToDepoch and
     * setWeekMode all rewrite it.
     */
    private int mDepochBegin;

    private SCalendarView.Dims mDims;
    private EventHandler mEventHandler;

    /**
     * A bound of 0 or less means no limit on that side, as in notInRange and the clamping code.
     */
    private int mMinDepoch;
    private int mMaxDepoch;

    public SCalendarViewPager(@NonNull Context context) {
        this(context, null);
    }

    public SCalendarViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Returns true when begin lies outside an enabled bound; with min 100 and max 0, 90 gives true
     * and 5000 gives false.
     */
    private static boolean notInRange(int begin, int minBegin, int maxBegin) {
        return (minBegin > 0 && begin < minBegin) ||
                (maxBegin > 0 && begin > maxBegin);
    }

    /**
     * Returns whether a page was added. The caller must still call notifyDataSetChanged for the
     * pager to show it.
     */
    private boolean createPage(int begin, int minBegin, int maxBegin) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return false;
        }

        log("createPage within " + minBegin + " ~ " + maxBegin);

        if (notInRange(begin, minBegin, maxBegin)) {
            log("createPage FAILED " + begin);
            return false;
        }
        log("createPage " + begin);
        adapter.put(begin);
        return true;
    }

    /**
     * The adapter's page callbacks read mEventHandler when they run, so they use whatever handler
     * init stored.
     */
    private void doInit() {
        SCalendarPagerAdapter adapter = new SCalendarPagerAdapter(new SCalendarPage.EventHandler() {
            @Override
            public SCalendarCellView newCellView(Context context) {
                if (mEventHandler != null) {
                    return mEventHandler.newCellView(context);
                }
                return new SCalendarCellView(context);
            }

            @Override
            public SCalendarWeekView newWeekView(Context context) {
                if (mEventHandler != null) {
                    return mEventHandler.newWeekView(context);
                }
                return new SCalendarWeekView(context);
            }

            @Override
            public void onBlankClicked(int depoch, int row, int col) {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, row, col);
                }
            }

            @Override
            public void onSelected(int depoch, int row, int col) {
                if (mEventHandler != null) {
                    mEventHandler.onSelected(depoch, row, col);
                }
            }
        });
        // Values set before init or reset are copied into the new adapter here.
        adapter.setDims(mDims);
        adapter.setRange(mMinDepoch, mMaxDepoch);
        adapter.setWeekMode(mWeekMode);
        adapter.setDepochSel(mDepochSel);
        adapter.put(mDepochBegin);
        setAdapter(adapter);

        // The starting page is reported at once, before its neighbours exist.
        if (mEventHandler != null) {
            mEventHandler.onPageChanged(mDepochBegin);
        }

        // tryCreatePage only posts its work, so setCurrentItem below runs while the adapter holds
        // just the starting page.
        tryCreatePage();
        setCurrentItem(adapter.getItemIndex(mDepochBegin));
    }

    /**
     * Converts the depoch to an epoch at the start of that day, takes its month begin, and
     * converts that back to a depoch.
     */
    public static int getMonthBegin(int depoch) {
        int monthBegin = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + monthBegin);
        return SDateTime.getDepoch(monthBegin);
    }

    /**
     * Expects a page begin: 7 days, or 31 days (no month is longer), always lands in the next
     * page, which is then snapped to its begin. Jan 1 + 31 is Feb 1; Feb 1 + 31 is in early March,
     * snapped to Mar 1.
     */
    private int getNextPageBegin(int depoch) {
        return getPageBegin(depoch + (mWeekMode ? 7 : 31));
    }

    private int getPageBegin(int depoch) {
        if (mWeekMode) {
            return SDateTime.getWeekBeginDepoch(depoch);
        }
        return getMonthBegin(depoch);
    }

    private int getPageCount() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter.getCount();
    }

    /**
     * The day before a page begin falls in the previous page, which is snapped to its begin.
     */
    private int getPrevPageBegin(int depoch) {
        return getPageBegin(depoch - 1);
    }

    /**
     * Field initialisers have already run, so mWeekMode is false and the start page is the month
     * of SDateTime.getDepoch(0).
     */
    private void init() {
        mHandlingPages = false;
        mDepochBegin = getPageBegin(SDateTime.getDepoch(0));
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                if (mHandlingPages) {
                    return;
                }

                pageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (mEventHandler != null) {
                    // Dragging and settling both count as scrolling; only the idle state reports
                    // false.
                    mEventHandler.onScrollStatusChanged(state > SCROLL_STATE_IDLE);
                }
            }
        });

    }

    /**
     * Uses the key of the page now shown; a key of 0 or less leaves mDepochBegin unchanged.
     */
    private void pageChanged() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();

        if (adapter == null) {
            return;
        }

        int index = getCurrentItem();
        int begin = adapter.keyAt(index);
        if (begin > 0) {
            mDepochBegin = begin;
            if (mEventHandler != null) {
                mEventHandler.onPageChanged(begin);
            }
        }

        // Preload more pages when getting close to either end
        if (index < PAGE_PRELOAD_EDGE || index >= getPageCount() - PAGE_PRELOAD_EDGE) {
            tryCreatePage();
        }
    }

    private void removePage(int begin) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.remove(begin);
    }

    /**
     * Runs 10 ms later on a new SHandler and fetches the adapter only then, so it returns quietly
     * if reset has detached it.
     */
    private void tryCreatePage() {
        SHandler handler = new SHandler();
        handler.postDelayed(() -> {
            SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
            if (adapter == null) {
                return;
            }

            log("==========================");
            log("mMinDepoch " + mMinDepoch);
            log("mMaxDepoch " + mMaxDepoch);

            int curBegin = mDepochBegin;
            // Goes from 0 to 1 at most; a single notifyDataSetChanged at the end covers every put
            // and remove.
            int changed = 0;

            // Clamp the current page begin into the allowed range
            int minBegin = 0;
            if (mMinDepoch > 0) {
                minBegin = getPageBegin(mMinDepoch);
                if (mDepochBegin < minBegin) {
                    mDepochBegin = minBegin;
                    changed = 1;
                }
            }

            int maxBegin = 0;
            if (mMaxDepoch > 0) {
                maxBegin = getPageBegin(mMaxDepoch);
                if (mDepochBegin > maxBegin) {
                    mDepochBegin = maxBegin;
                    changed = 1;
                }
            }

            // When the begin was clamped, the old page is dropped and the new begin is reported.
            if (changed != 0) {
                removePage(curBegin);
                if (mEventHandler != null) {
                    mEventHandler.onPageChanged(mDepochBegin);
                }
            }

            log("minBegin " + minBegin);
            log("maxBegin " + maxBegin);
            log("getPageCount " + getPageCount());
            int index = adapter.indexOfKey(mDepochBegin);
            // The clamped or current page is missing, so it is added first.
            if (index < 0) {
                boolean b = createPage(mDepochBegin, minBegin, maxBegin);
                if (b || changed != 0) {
                    changed = 1;
                } else {
                    changed = 0;
                }
            }
            log ("changed 1 " + changed);

            // Create pages before and after the current one
            int nextBegin = curBegin = mDepochBegin;
            for (int i = 0; i < PAGE_PRELOAD_SPAN; i++) {
                nextBegin = getNextPageBegin(nextBegin);
                log("[i] " + i);
                log("nextBegin " + nextBegin);

                index = adapter.indexOfKey(curBegin);
                if (index < 0) {
                    boolean b = createPage(curBegin, minBegin, maxBegin);
                    if (b || changed != 0) {
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                }
                log ("changed 2 " + changed);

                // Two days before a page begin still falls in the previous page, so
                // getPrevPageBegin snaps to it.
                curBegin--;
                curBegin = getPrevPageBegin(curBegin);

                index = adapter.indexOfKey(nextBegin);
                if (index < 0) {
                    boolean b = createPage(nextBegin, minBegin, maxBegin);
                    if (b || changed != 0) {
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                }
                log ("changed 3 " + changed);
            }

            log("mCreateRunnable " + changed);
            log("==========================");
            if (changed != 0) {
                log ("notifyDataSetChanged 1");
                adapter.notifyDataSetChanged();
            }
        }, 10);
    }

    private void update(int index) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();

        // Out-of-range indices are ignored, so calling this before init or on an empty adapter
        // does nothing.
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }

        log("update: " + index);
        adapter.updatePage(index);
    }

    public PointF getCenterPoint(int row, int col) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            // Returns null until init has created the adapter.
            return adapter.getCenterPoint(getCurrentItem(), row, col);
        }
        return null;
    }

    /**
     * Returns the current page's key, which in week mode is a week begin; returns 0 without an
     * adapter.
     */
    public int getCurMonthBegin() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.keyAt(getCurrentItem());
        }
        return 0;
    }

    /**
     * Must run before paging works: the adapter is only created in doInit.
     */
    public void init(EventHandler handler) {
        log("init");
        mEventHandler = handler;
        doInit();
    }

    /**
     * Does nothing before init. Otherwise detaches and empties the adapter, then rebuilds the
     * pages from the current fields.
     */
    public void reset() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        setAdapter(null);
        adapter.clear();
        doInit();
    }

    public void scrollToDepoch(int depoch) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        // If that page is not loaded yet, getItemIndex gives no valid index, which the pager
        // clamps to its first or last page.
        mDepochBegin = getPageBegin(depoch);
        // If the current item changes, onPageSelected runs pageChanged, which replaces
        // mDepochBegin with the begin of the page actually shown.
        setCurrentItem(adapter.getItemIndex(mDepochBegin));
    }

    /**
     * Stored for doInit and passed to any existing adapter.
     */
    public void setDepochSel(int depoch) {
        mDepochSel = depoch;

        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.setDepochSel(mDepochSel);
        }
    }

    public void setDims(SCalendarView.Dims dims) {
        mDims = dims;

        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.setDims(mDims);
    }

    /**
     * Clamps the current begin the same way tryCreatePage does, but at once. It also removes
     * loaded pages that now fall outside the range.
     */
    public void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;

        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.setRange(mMinDepoch, mMaxDepoch);

        int changed = 0;

        int minBegin = 0;
        if (mMinDepoch > 0) {
            minBegin = getPageBegin(mMinDepoch);
            if (mDepochBegin < minBegin) {
                mDepochBegin = minBegin;
                changed = 1;
            }
        }

        int maxBegin = 0;
        if (mMaxDepoch > 0) {
            maxBegin = getPageBegin(mMaxDepoch);
            if (mDepochBegin > maxBegin) {
                mDepochBegin = maxBegin;
                changed = 1;
            }
        }

        // Drop pages that fall outside the new range
        for (int i = getPageCount() - 1; i >= 0; i--) {
            int curBegin = adapter.keyAt(i);
            if (notInRange(curBegin, minBegin, maxBegin)) {
                adapter.remove(curBegin);
                changed = 1;
            } else {
                log("begin: " + curBegin);
            }
        }

        // The clamped current page is added if it was dropped, shown, and its neighbours
        // preloaded, as in doInit.
        if (changed != 0) {
            log ("notifyDataSetChanged 2");
            if (adapter.indexOfKey(mDepochBegin) < 0) adapter.put(mDepochBegin);
            adapter.notifyDataSetChanged();
            setCurrentItem(adapter.getItemIndex(mDepochBegin));
            tryCreatePage();
        }
    }

    /**
     * Changing mode rebuilds all pages, so a call with the current mode returns early.
     */
    public void setWeekMode(boolean weekMode) {
        if (mWeekMode == weekMode) {
            return;
        }

        mWeekMode = weekMode;
        if (mWeekMode) {
            int depoch = mDepochBegin;
            // Entering week mode shows the selected day's week if that day is in the current
            // month; otherwise it shows the week containing the month's first day.
            if (mDepochSel > 0 && getMonthBegin(depoch) == getMonthBegin(mDepochSel)) {
                depoch = mDepochSel;
            }
            mDepochBegin = getPageBegin(depoch);
        } else {
            int depochSel = mDepochSel;
            int beginWeek = SDateTime.getWeekBeginDepoch(mDepochBegin);
            if (beginWeek != SDateTime.getWeekBeginDepoch(mDepochSel)) {
                // The selected day is not in this week, so the week's last day (begin + 6) picks
                // the month; a week running from Jan 28 to Feb 3 therefore shows February.
                depochSel = beginWeek + 6;
            }
            mDepochBegin = getPageBegin(depochSel);
        }

        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            // reset then builds a new adapter that gets mWeekMode again in doInit.
            adapter.setWeekMode(mWeekMode);
        }
        reset();
    }

    public void updateCurPage() {
        log("updateCurPage");
        update(getCurrentItem());
    }
}
