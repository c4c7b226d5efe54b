/*
 * Tests SListView with rows built by list(). Each row uses the empty item layout under the default
 * item type and binds nothing. The helpers lay a view out at 360 by 600 pixels and send
 * single-pointer touches at height 100. There are three cases: an endless empty list, a tap during
 * a fling, and a sideways drag on a horizontal list inside a two-page ViewPager2.
 */
package com.velsadex.slib.widget.listview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SListViewTest {
    /**
     * vertical picks the orientation. Every row shares ITEM_TYPE_DEFAULT, so one entry in the
     * layout map covers them all.
     */
    private static SListView list(Context ctx, int rows, boolean vertical) {
        List<SListViewItem> items = new ArrayList<>();
        for (int i = 0; i < rows; i++)
            items.add(new SListViewItem() {
                @Override
                public void setupView(View view) { }
            });
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(SListViewItem.ITEM_TYPE_DEFAULT, R.layout.lay_item_empty);
        SListView lv = new SListView(ctx);
        lv.setOrientation(vertical);
        lv.init(items, layouts);
        return lv;
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 360, 600);
    }

    /**
     * Each event carries no meta state and sits at y = 100; only x and the time change across a
     * drag.
     */
    private static void touch(View v, int action, float x, long t) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100, 0));
    }

    @Test
    public void endlessEmptyListShowsOnlyItsEmptyRow() {
        SListView lv = list(RuntimeEnvironment.getApplication(), 0, true);
        // With zero real items, unlimited looping must not multiply rows: the adapter must report
        // only the single empty row.
        lv.setLoopedCnt(SListView.LOOP_UNLIMITED);
        layout(lv);
        assertEquals(1, lv.getAdapter().getItemCount());
    }

    @Test
    public void aTapThatStopsAFlingEndsTheScroll() {
        SListView lv = list(RuntimeEnvironment.getApplication(), 50, true);
        // The list gets a parent before layout, then fling(0, 8000) starts a fast vertical fling.
        new FrameLayout(lv.getContext()).addView(lv);
        layout(lv);
        lv.fling(0, 8000);
        long t = SystemClock.uptimeMillis();
        // Down and up 10 ms apart at the same x make a tap. The tap must stop the fling, leaving
        // the scroll state idle rather than settling.
        touch(lv, MotionEvent.ACTION_DOWN, 100, t);
        touch(lv, MotionEvent.ACTION_UP, 100, t + 10);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, lv.getScrollState());
    }

    @Test
    public void horizontalDragInAPagerScrollsTheListNotThePager() {
        ViewPager2 vp = new ViewPager2(RuntimeEnvironment.getApplication());
        vp.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each page is a horizontal list of 20 rows that fills the page. A sideways drag
                // therefore lands on a list that scrolls the same way as the pager.
                SListView lv = list(parent.getContext(), 20, false);
                lv.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                return new RecyclerView.ViewHolder(lv) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() { return 2; }
        });
        layout(vp);
        long t = SystemClock.uptimeMillis();
        touch(vp, MotionEvent.ACTION_DOWN, 300, t);
        // Five moves of 50 px leftwards take x from 300 to 50 over 50 ms. If the pager took the
        // drag, its scroll state would leave idle.
        for (int i = 1; i <= 5; i++)
            touch(vp, MotionEvent.ACTION_MOVE, 300 - i * 50, t + i * 10);
        assertEquals(ViewPager2.SCROLL_STATE_IDLE, vp.getScrollState());
    }
}
