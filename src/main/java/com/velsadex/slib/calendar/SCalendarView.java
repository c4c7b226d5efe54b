package com.velsadex.slib.calendar;

import android.content.Context;
import android.util.AttributeSet;

import com.velsadex.slib.widget.calendarview.SCalendarViewPager;

/**
 * The calendar under the names its depoch-based callers use: a thin layer over
 * widget.calendarview.SCalendarView. Depochs are days from 1970-01-01 and STimestamp.depNull()
 * stands for "no day".
 */
public class SCalendarView extends com.velsadex.slib.widget.calendarview.SCalendarView {
    public interface EventHandler {
        void onScrollStatusChanged(boolean scrolling);
        void onPageChanged(int monthBeginDepoch);
        void onBlankClicked();

        /**
         * A tap gives the first and last day of the page it was made on; a call from code
         * (select) gives -1 for both.
         */
        boolean onSelected(int depoch, int startDepoch, int endDepoch);
    }

    public SCalendarView(Context context) {
        super(context);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventHandler(final EventHandler eventHandler) {
        // Each call replaces the underlying view's handler. With a null handler, selections return
        // false and the other events do nothing.
        init(new com.velsadex.slib.widget.calendarview.SCalendarView.EventHandler() {
            @Override
            public void onBlankClicked(int depoch, int row, int col) {
                if (eventHandler != null) eventHandler.onBlankClicked();
            }

            @Override
            public void onPageChanged(int depoch) {
                if (eventHandler != null) eventHandler.onPageChanged(depoch);
            }

            @Override
            public void onScrollStatusChanged(boolean scrolling) {
                if (eventHandler != null) eventHandler.onScrollStatusChanged(scrolling);
            }

            @Override
            public boolean onSelected(int depoch, int row, int col) {
                if (eventHandler == null) return false;
                // row and col are -1 when the selection comes from code, and the cell's place on
                // the page when it comes from a tap.
                if (row < 0 || col < 0) return eventHandler.onSelected(depoch, -1, -1);
                // begin is the first day of the shown page.
                int begin = getCurMonthBegin();
                // A week page is seven days. A month page ends the day before the next month
                // begins, and begin + 31 always falls in the next month. Example: 1 Feb + 31 is 4
                // Mar, so the page ends 28 or 29 Feb.
                int end = isWeekMode() ? begin + 6 : SCalendarViewPager.getMonthBegin(begin + 31) - 1;
                return eventHandler.onSelected(depoch, begin, end);
            }
        });
    }

    /**
     * A bound of depNull (or any value <= 0) leaves that side open.
     */
    public void setDepochRange(int beginDepoch, int endDepoch) {
        setRange(beginDepoch, endDepoch);
    }

    public int getSelectedDepoch() {
        int depoch = getDepochSel();
        // The underlying view reports no selection as -1; callers here expect depNull instead.
        return depoch == -1 ? STimestamp.depNull() : depoch;
    }

    /**
     * Redraws the shown page, which holds the given day if it is on screen.
     */
    public void update(int depoch) {
        // depoch is not used: the whole shown page is redrawn.
        update();
    }

    /**
     * Redraws the cells already shown; other pages are drawn anew when they are paged to.
     */
    public void updateExisted(int startDepoch, int endDepoch) {
        // Neither bound is used.
        update();
    }
}
