package com.pridator.period;

import android.content.Context;
import android.util.AttributeSet;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.widget.calendarview.SCalendarCellView;

/**
 * The record calendar of the Home tab: the library calendar with CalendarCellView cells.
 */
public class CalendarView extends SCalendarView {
    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every day cell the library calendar builds comes from here, so its cells are always
     * CalendarCellView.
     */
    @Override
    public SCalendarCellView newCellView(Context context) {
        return new CalendarCellView(context);
    }
}
