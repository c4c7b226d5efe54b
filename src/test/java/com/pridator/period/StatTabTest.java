/*
 * Checks the Stat tab (tab 1) of MainActivity, started through MainRun with period begin days
 * counted back from today. Every begin but the last closes a cycle: each closed cycle gives one
 * bar row and counts in both averages, while the still-open last period adds nothing.
 */
package com.pridator.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WithServer;

/**
 * The Stat tab of the running MainActivity (default settings: period 5 days, cycle 28 days).
 */
@RunWith(RobolectricTestRunner.class)
public class StatTabTest extends WithServer {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pastCyclesShowAveragesAndOneBarRowEach() throws Exception {
        // In the start list below, the negative value -(t - 85) is an end mark for the period
        // begun at t - 88, so that period spans t-88 to t-85, 4 days.
        int t = STimestamp.getDepoch();
        // Begins 30, 30 and 28 days apart; the oldest period ends after 4 days, the others have
        // no end mark (5 days).
        MainActivity main = MainRun.start(t - 88, -(t - 85), t - 58, t - 28, t).get();
        MainRun.tab(main, 1);

        // Averages: periods (4 + 5 + 5) / 3 = 4.67, shown as 4.7; cycles (30 + 30 + 28) / 3 =
        // 29.33, shown as 29.3.
        assertEquals("4.7 days", text(main.getWindow().getDecorView(), R.id.tv_stat_duration));
        assertEquals("29.3 days", text(main.getWindow().getDecorView(), R.id.tv_stat_cycle));
        StatListView list = main.findViewById(R.id.slv_stat_list);
        // A fixed 1000 x 2000 px layout makes the list create its rows as child views before they
        // are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getChildCount());
        // Rows run newest first.
        int[] begins = {t - 28, t - 58, t - 88};
        String[] cycles = {"28", "30", "30"};
        String[] periods = {"5", "5", "4"};
        // The configured 28-day cycle spans the screen less 78dp.
        float day = (SScreen.screenWidth - SScreen.dpToPx(78)) / 28f;
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(STimestamp.getDepochShortString(begins[i], false), text(row, R.id.item_tv_date));
            assertEquals(cycles[i], text(row, R.id.item_tv_cycle));
            assertEquals(periods[i], text(row, R.id.item_tv_period));
            // Bars are days times the per-day width, checked within 1 px to allow for rounding.
            assertEquals(Integer.parseInt(cycles[i]) * day,
                    row.findViewById(R.id.item_v_cycle).getLayoutParams().width, 1f);
            assertEquals(Integer.parseInt(periods[i]) * day,
                    row.findViewById(R.id.item_v_period).getLayoutParams().width, 1f);
        }
    }

    @Test
    public void withoutAPastCycleTheAveragesAreDashes() throws Exception {
        // A single begin, still open, closes no cycle.
        MainActivity main = MainRun.start(STimestamp.getDepoch() - 3).get();
        MainRun.tab(main, 1);

        assertEquals("--", text(main.getWindow().getDecorView(), R.id.tv_stat_duration));
        assertEquals("--", text(main.getWindow().getDecorView(), R.id.tv_stat_cycle));
        assertTrue(((StatListView) main.findViewById(R.id.slv_stat_list)).isEmpty());
    }
}
