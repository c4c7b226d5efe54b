/*
 * Checks SListView selection with selectMax 1 and 2, the empty placeholder on a grid list, removed
 * ranges and long-click positions after removals, paged loading with a tail item, and that a tap
 * during a fling stops the scroll. list() builds an anonymous subclass with fixed selectMax and
 * gridNum and the empty-item layout as its default type. layout() gives it a 360 by 2000 pixel
 * frame so that rows get built.
 */
package com.velsadex.slib.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SListViewTest {
    private static SListView list(int selectMax, int gridNum) {
        SListView lv = new SListView(RuntimeEnvironment.getApplication()) {
            @Override
            public int selectMax() { return selectMax; }

            @Override
            public int gridNum() { return gridNum; }
        };
        lv.setDefaultItemType(R.layout.lay_item_empty);
        return lv;
    }

    private static void layout(View v) {
        // Exact sizes let the view create its rows without a parent window.
        v.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 360, 2000);
    }

    @Test
    public void selectionFollowsClearAndReplace() {
        SListView single = list(1, 0);
        single.setData(Arrays.asList("a", "b", "c"));
        single.setSelected(1);
        // After clrSelected, a single-select list can select the same row again.
        single.clrSelected();
        assertTrue(single.getSelItems().isEmpty());
        single.setSelected(1);
        assertTrue(single.getItem(1).isSelected());

        SListView multi = list(2, 0);
        multi.setData(Arrays.asList("a", "b", "c", "d"));
        multi.setSelected(Arrays.asList(0, 1));
        // With selectMax 2, a second list replaces the earlier selection: 0 and 1 are dropped and
        // 2 and 3 stay.
        multi.setSelected(Arrays.asList(2, 3));
        assertEquals(Arrays.asList(multi.getItem(2), multi.getItem(3)), multi.getSelItems());
        assertFalse(multi.getItem(0).isSelected());
    }

    @Test
    public void removingTheLastItemShowsThePlaceholderInALinearList() {
        SListView lv = list(1, 3);
        lv.setData(Arrays.asList("a"));
        // gridNum 3 gives a grid layout. Once the last item is removed, the empty placeholder is
        // shown on a linear layout instead.
        assertTrue(lv.getLayoutManager() instanceof GridLayoutManager);
        lv.removeItem(0);
        layout(lv);
        assertTrue(lv.isEmpty());
        assertFalse(lv.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void rangeAndPositionsFollowTheList() {
        SListView lv = list(1, 0);
        lv.setData(Arrays.asList("a", "b", "c", "d", "e"));
        int[] removed = new int[1];
        lv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) { removed[0] = itemCount; }
        });
        // Items 2 to 3 go: two rows.
        List<SListView.Item> items = ((SListView.ListViewAdapter) lv.getAdapter()).getItems();
        // Rows are removed straight from the adapter's list. notifyDataRemoved(2, 3) covers rows 2
        // to 3 inclusive, and the observer sees a count of 2.
        items.subList(2, 4).clear();
        lv.notifyDataRemoved(2, 3);
        assertEquals(2, removed[0]);

        // A long click after an earlier row went reports the row's current position.
        int[] clicked = {-1};
        lv.setItemLongClickCallback((position, item) -> { clicked[0] = position; return true; });
        layout(lv);
        // After row 0 goes, the old row 1 sits at position 0, and the callback must report 0, not
        // 1.
        lv.removeItem(0);
        layout(lv);
        lv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(0, clicked[0]);
    }

    @Test
    public void pagesStartAfterTheLastDataRow() {
        SListView lv = list(1, 0);
        lv.setTailMarginItemType(R.layout.lay_item_empty);
        List<Integer> begins = new ArrayList<>();
        lv.setDataCallback(3, 5, (index, num, callback) -> {
            begins.add(index);
            List<SListView.Item> items = new ArrayList<>();
            for (int i = index; i < index + num && i < 20; i++) items.add(new SListView.Item(i));
            callback.onDataLoad(items);
        }, null);
        layout(lv);
        // The second page begins at 3, right after the last data row of the first page, not after
        // the tail-margin item.
        assertEquals(Arrays.asList(0, 3), begins.subList(0, 2));
    }

    @Test
    public void aTapThatStopsAFlingEndsTheScroll() {
        SListView lv = list(1, 0);
        List<String> data = new ArrayList<>();
        for (int i = 0; i < 50; i++) data.add("row " + i);
        lv.setData(data);
        new FrameLayout(lv.getContext()).addView(lv);
        layout(lv);
        lv.fling(0, 8000);
        long t = SystemClock.uptimeMillis();
        // The down and up events land at the same point, so they form a tap, not a drag.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, lv.getScrollState());
    }
}
