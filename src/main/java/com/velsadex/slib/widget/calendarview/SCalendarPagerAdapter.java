/*
 * Feeds a paging view with calendar pages, one per begin day-epoch key held in sorted order in
 * mBegins. The pager's item objects are those integer keys, not views. instantiateItem builds an
 * SCalendarPage for a key on first use and caches it in mPages, so later instantiations and the
 * setter broadcasts reach the same page. getPos mirrors positions under right-to-left layout, and
 * each position-taking method except getItemIndex goes through it. Keys are added with put and
 * dropped with remove, but the pager only sees the change after notifyDataSetChanged, which clear
 * calls itself and put and remove do not.
 */
package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.velsadex.slib.utils.SScreen;

class SCalendarPagerAdapter extends PagerAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarPagerAdapter";

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, TAG + ": " + msg);
    }

    private final boolean mIsRtl;
    private final SCalendarPage.EventHandler mEventHandler;
    private SCalendarView.Dims mDims;
    private boolean mWeekMode = false;
    /**
     * -1 means no day is selected; new pages receive the current value.
     */
    private int mDepochSel = -1;
    private int mMinDepoch = 0, mMaxDepoch = 0;
    /**
     * Key and value are both the day-epoch and only keys are read; their sorted order defines the
     * unmirrored positions.
     */
    private final SparseIntArray mBegins = new SparseIntArray();
    /**
     * Page cache keyed by the same day-epoch as mBegins, so a page outlives its removal from the
     * container.
     */
    private final SparseArray<SCalendarPage> mPages = new SparseArray<>();

    // Mirrors the position for right-to-left layouts.
    private int getPos(int pos) {
        // An empty list returns 0 so the RTL formula cannot yield -1.
        if (mBegins.size() <= 0) return 0;
        // With 5 pages, position 0 maps to index 4 and position 4 to index 0.
        return mIsRtl ? mBegins.size() - 1 - pos : pos;
    }

    public SCalendarPagerAdapter(SCalendarPage.EventHandler eventHandler) {
        mBegins.clear();
        mPages.clear();
        mEventHandler = eventHandler;
        mIsRtl = SScreen.isRTL();
    }

    public void clear() {
        mBegins.clear();
        mPages.clear();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        log("destroyItem position " + position);
        // The page is found by its key, since remove() and clear() may already have shifted the
        // positions and dropped the page from mPages.
        int id = (int) object;
        // Only positive keys ever get a page in instantiateItem, so other keys have no view to
        // remove.
        if (id > 0) {
            // A page whose key stays keeps its place in mPages, so scrolling back reuses it along
            // with its state.
            for (int i = container.getChildCount() - 1; i >= 0; --i) {
                View child = container.getChildAt(i);
                if (child instanceof SCalendarPage && ((SCalendarPage) child).getBeginDepoch() == id)
                    container.removeView(child);
            }
        }
    }

    @Nullable
    public PointF getCenterPoint(int position, int row, int col) {
        int pos = getPos(position);
        int id = mBegins.keyAt(pos);
        if (id > 0) {
            SCalendarPage page = mPages.get(id);
            if (page != null) return page.getCenterPoint(row, col);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mBegins.size();
    }

    public int getItemIndex(int depoch) {
        int pos = mBegins.indexOfKey(depoch);
        // Same mirroring as getPos, so the result can be handed straight to the pager as a
        // position.
        return mIsRtl ? mBegins.size() - 1 - pos : pos;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof Integer) {
            int id = (int)object;
            // A key still present reports its mirrored position; a removed key returns
            // POSITION_NONE, which makes the pager destroy that item.
            int pos = mBegins.indexOfKey(id);
            if (pos >= 0) {
                log("getItemPosition " + pos);
                return getPos(pos);
            }
            log("getItemPosition NONE ");
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    /**
     * Raw sorted index, not mirrored, unlike getItemIndex.
     */
    public int indexOfKey(int depoch) {
        return mBegins.indexOfKey(depoch);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        log("instantiateItem position " + position);
        int pos = getPos(position);
        int id = mBegins.keyAt(pos);
        if (id > 0) {
            SCalendarPage page = mPages.get(id);
            // A new page takes the adapter's stored dims, mode, range and selection so it matches
            // pages already cached.
            if (page == null) {
                page = new SCalendarPage(container.getContext());
                page.setDims(mDims);
                page.setWeekMode(mWeekMode);
                page.init(id, mEventHandler);
                page.setRange(mMinDepoch, mMaxDepoch);
                page.setDepochSel(mDepochSel);
                mPages.put(id, page);
            }
            container.addView(page);
        }
        // The key itself is the item object; isViewFromObject and destroyItem identify the page
        // through it.
        return id;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        boolean result = false;
        if (object instanceof Integer) {
            int id = (int)object;
            // Once remove has dropped the key from mPages, no view matches it.
            result = (view == mPages.get(id));
        }
        return result;
    }

    public int keyAt(int pos) {
        // Returns -1 for an empty list instead of reading index 0.
        if (mBegins.size() <= 0) return -1;
        pos = getPos(pos);
        return mBegins.keyAt(pos);
    }

    public void put(int depoch) {
        // SparseIntArray.append is fast when the key exceeds all existing keys and otherwise
        // behaves like put, so keys stay sorted and a duplicate overwrites its entry.
        mBegins.append(depoch, depoch);
    }

    public void remove(int depoch) {
        mBegins.delete(depoch);
        // The page view is dropped from the cache; destroyItem takes it out of the container.
        mPages.delete(depoch);
    }

    public void setDepochSel(int depochSel) {
        // Only stored here; a page sees it when it is created or when updatePage runs for it.
        mDepochSel = depochSel;
    }

    public void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        // Cached pages get the new value now; pages built later read mDims in instantiateItem.
        for (int i = 0; i < mPages.size(); ++i) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) page.setDims(mDims);
        }
    }

    public void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
        for (int i = 0; i < mPages.size(); ++i) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) page.setRange(mMinDepoch, mMaxDepoch);
        }
    }

    public void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        for (int i = 0; i < mPages.size(); ++i) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) page.setWeekMode(mWeekMode);
        }
    }

    /**
     * Applies the stored selection to the one page at this position and redraws it; other cached
     * pages keep their old selection until updated or rebuilt.
     */
    public void updatePage(int pos) {
        pos = getPos(pos);
        int id = mBegins.keyAt(pos);
        if (id > 0) {
            SCalendarPage page = mPages.get(id);
            if (page != null) {
                log("update page");
                page.setDepochSel(mDepochSel);
                page.update();
            }
        }
    }
}
