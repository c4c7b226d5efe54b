/*
 * Provides a two-tab strip above an inner ViewPager2. Page 0 is a PagePanel and page 1 is a
 * PageCalendar. setup must be called before use: it attaches the adapter, which creates the pages
 * and records each one in mPageFragments. Tapping a label asks the pager to move, but
 * mCurPageIndex and the label highlight change only when the page-change callback sees a scroll
 * settle on a different position. Back presses and update calls go to the current page, and
 * release detaches the callback and releases every page created so far.
 */
package com.pridator.period;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.core.SHandler;

public class SubViewPager extends LinearLayout {
    private static final String TAG = "SubViewPager";
    private static final boolean DEBUG = false;

    /**
     * The label and bar arrays run in parallel: entry i of each belongs to page i, and the label
     * array's length sets the page count.
     */
    private static final int[] TV_LABS_RES_ID = new int[] {
            R.id.svp_tv_panel,
            R.id.svp_tv_calendar,
    };
    private static final int[] V_BARS_RES_ID = new int[] {
            R.id.svp_v_panel_bar,
            R.id.svp_v_calendar_bar,
    };

    private ViewPager2 mViewPager;
    /**
     * An entry stays null until the adapter has created that page, so lookups through getTab can
     * return null.
     */
    private final SubPageFragment[] mPageFragments = new SubPageFragment[TV_LABS_RES_ID.length];
    /**
     * Stays false until setup has attached an adapter; until then the page-change callback ignores
     * scroll events.
     */
    private boolean mUpdateFinished = false;
    private int mCurPageIndex = 0;

    public SubViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SubViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SubViewPager(Context context) {
        this(context, null, 0);
    }

    public SubViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mUpdateFinished = false;
        inflate(getContext(), R.layout.lay_sub_view_pager, this);
        for (int i = 0; i < TV_LABS_RES_ID.length; i++) {
            // The loop index is copied so the lambda can capture it, since it must be effectively
            // final.
            int finalI = i;
            View v = findViewById(TV_LABS_RES_ID[i]);
            v.setOnClickListener(view -> {
                if (finalI != mCurPageIndex) {
                    scrollToPage(finalI);
                }
            });
        }

        mViewPager = findViewById(R.id.svp_vp_sub_page);
        // Turning off state saving keeps the inner pager from restoring its own state. An
        // offscreen limit of 1 with only two pages keeps both pages created.
        mViewPager.setSaveEnabled(false);
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
    }

    public void setup(MainActivity activity, SFragment hostFragment) {
        SubViewPagerAdapter adapter = new SubViewPagerAdapter(activity, hostFragment);
        mViewPager.setAdapter(adapter);
        mUpdateFinished = true;
        // Starts on the first page; the tab highlight follows once the callback reports a settled
        // position.
        selectPage(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns false so child views still receive the touches. When some ancestor is a
        // ViewPager2, the parents are asked not to intercept, so horizontal swipes reach this
        // inner pager.
        log("onInterceptTouchEvent");
        // Keeps the enclosing ViewPager2 from intercepting touch events
        if (getParentViewPager() != null)
            requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Walks up the parent chain and returns the first ancestor that is a ViewPager2. It returns
     * null on reaching the top, or on a parent that is not a View, such as the window root.
     */
    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");
        View v = this;
        while (v.getParent() != null) {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            } else if (v.getParent() != null && v.getParent() instanceof View) {
                v = (View) v.getParent();
            } else {
                log("getParentViewPager FAIL1");
                return null;
            }
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            if (mUpdateFinished) {
                // A nonzero offset means a swipe is still under way. The offset is posted to the
                // current page, which is the page the swipe started from because the index has not
                // changed yet.
                if (positionOffset != 0.0f) {
                    new SHandler().post(() -> {
                        SubPageFragment page = getCurTab();
                        if (page != null) {
                            page.onPageScroll(positionOffset);
                        }
                    });
                } else if (position != mCurPageIndex) {
                    log("onScrolledAtPage at " + position);
                    onScrolledAtPage(position);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };

    /**
     * Should be called when this view is no longer used. Pages that were never created are skipped
     * because their slots are still null.
     */
    public void release() {
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        for (int i = 0; i < getTabCount(); i++) {
            SubPageFragment fragment = getTab(i);
            if (fragment != null) {
                fragment.onRelease();
            }
        }
    }

    /**
     * Returns the current page's answer on whether it handled the back press, or false when that
     * page has not been created yet.
     */
    public boolean onBackPressed() {
        SubPageFragment fragment = getCurTab();
        if (fragment != null)
            return fragment.onBackPressed();
        else
            return false;
    }

    private class SubViewPagerAdapter extends FragmentStateAdapter {
        private final SFragment mHostFragment;

        public SubViewPagerAdapter(@NonNull MainActivity mainActivity, SFragment hostFragment) {
            super(mainActivity);
            mHostFragment = hostFragment;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            SubPageFragment fragment = createPage(position);
            fragment.setHostFragment(mHostFragment);
            // Records the page so getTab can find it later; a position outside the array still
            // gets a fragment, but it is not recorded.
            if (position >= 0 && position < mPageFragments.length) {
                mPageFragments[position] = fragment;
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPageFragments.length;
        }
    }

    /**
     * Any index other than 1, including out-of-range values, gives a PagePanel.
     */
    private SubPageFragment createPage(int pageIndex) {
        if (pageIndex == 1) {
            return new PageCalendar();
        } else {
            return new PagePanel();
        }
    }

    private SubPageFragment getCurTab() {
        return getTab(mCurPageIndex);
    }

    private SubPageFragment getTab(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= mPageFragments.length)
            return null;
        else
            return mPageFragments[pageIndex];
    }

    private int getTabCount() {
        return mPageFragments.length;
    };

    /**
     * The label for mCurPageIndex gets the selected colour and a visible bar. The other labels are
     * dimmed and their bars made INVISIBLE rather than GONE, so the layout does not shift.
     */
    private void updateLabs() {
        final Context context = getContext();
        if (context != null) {
            int selColor = ContextCompat.getColor(context, R.color.colorTextLabSel);
            int dimColor = ContextCompat.getColor(context, R.color.colorTextLabDim);
            for (int i = 0; i < TV_LABS_RES_ID.length; i++) {
                TextView tv = findViewById(TV_LABS_RES_ID[i]);
                if (tv != null) {
                    if (i == mCurPageIndex) {
                        tv.setTextColor(selColor);
                    } else {
                        tv.setTextColor(dimColor);
                    }
                }
                View v = findViewById(V_BARS_RES_ID[i]);
                if (v != null) {
                    if (i == mCurPageIndex) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Only the upper bound is checked here. The index and labels are not changed here; they change
     * through the callback once the scroll settles.
     */
    public void scrollToPage(int pageIndex) {
        if (pageIndex >= mPageFragments.length)
            return;

        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Same as scrollToPage, but also rejects negative indexes.
     */
    public void selectPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= mPageFragments.length)
            return;

        log("selectPage in " + pageIndex);
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Indexes past the last page are ignored, so mCurPageIndex always names an existing page slot.
     */
    private void onScrolledAtPage(int pageIndex) {
        if (pageIndex >= mPageFragments.length)
            return;

        log("onScrolledAtPage");
        mCurPageIndex = pageIndex;
        updateLabs();
    }

    /**
     * Based on mCurPageIndex, which lags behind the pager until a scroll settles, so these checks
     * can report the previous page during a swipe.
     */
    boolean atPanelPage() {
        return mCurPageIndex == 0;
    }

    boolean atCalendarPage() {
        return mCurPageIndex == 1;
    }

    /**
     * Does nothing when the current page has not been created yet.
     */
    void updateCurrentPage() {
        SubPageFragment fragment = getCurTab();
        if (fragment != null) {
            fragment.update();
        }
    }

    private static void log(final String message) {
    }
}
