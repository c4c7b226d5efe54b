/*
 * Tests SCalendarViewPager and its SCalendarPage pages. pager() builds a pager inside a live
 * activity: it sets default Dims, calls init(null), sets the pager as content and idles the main
 * looper. This way pages exist and are laid out before a test reads them. The tests then change
 * the pager's month range, or measure where a week page puts its first cell.
 */
package com.velsadex.slib.widget.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;

import com.velsadex.slib.utils.SScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SCalendarViewPagerTest {
    /**
     * Runs main-looper work posted within 50 ms of fake time, so layout and any posted page
     * changes have finished before the checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static SCalendarViewPager pager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SCalendarViewPager vp = new SCalendarViewPager(activity);
        vp.setDims(new SCalendarView.Dims());
        vp.init(null);
        activity.setContentView(vp);
        idle();
        return vp;
    }

    @Test
    public void narrowingTheRangeKeepsOnlyPagesInsideIt() {
        SCalendarViewPager vp = pager();
        int month = vp.getCurMonthBegin();
        // The months after this one go, and so do their attached pages.
        vp.setRange(0, month);
        idle();
        for (int i = 0; i < vp.getChildCount(); i++)
            assertTrue(((SCalendarPage) vp.getChildAt(i)).getBeginDepoch() <= month);

        // A range past every loaded page shows its first month.
        int later = SCalendarViewPager.getMonthBegin(month + 800);
        vp.setRange(later, 0);
        idle();
        assertEquals(later, vp.getCurMonthBegin());
        assertEquals(later, ((SCalendarPage) vp.getChildAt(0)).getBeginDepoch());
    }

    @Test
    public void weekCellCentreIsBelowTheHeader() {
        SCalendarPage page = new SCalendarPage(RuntimeEnvironment.getApplication());
        page.setDims(new SCalendarView.Dims());
        page.setWeekMode(true);
        // Header and cell heights are the Dims defaults converted to pixels, so the page is
        // exactly one header plus one cell row tall. The centre of cell (0, 0) should then be half
        // a cell below the header, within 1 px for rounding.
        int header = SScreen.dp2Px(SCalendarView.Dims.DEFAULT_WEEK_HEIGHT_DP);
        int cell = SScreen.dp2Px(SCalendarView.Dims.DEFAULT_CELL_HEIGHT_DP);
        page.layout(0, 0, 350, header + cell);
        PointF p = page.getCenterPoint(0, 0);
        assertEquals(header + cell / 2f, p.y, 1f);
    }
}
