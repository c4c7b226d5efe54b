package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker whose upper bound can also be given as a "y-M-d" string (month from 1).
 */
public class SDatePicker extends DatePicker {
    public SDatePicker(Context context) {
        super(context);
    }

    public SDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Days after the given one, for example "2024-3-9", cannot be picked.
     */
    public void setMaxDate(String date) {
        // "y-M-d" with numbers only; fewer than three parts or a non-number throws.
        String[] ymd = date.split("-");
        Calendar calendar = Calendar.getInstance();
        // Drops the time of day, so the bound is local midnight starting that day.
        calendar.clear();
        // Calendar months count from 0.
        calendar.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        setMaxDate(calendar.getTimeInMillis());
    }
}
