/*
 * Shows a date picker bounded by optional limits and hands the picked date to a callback when OK
 * is tapped. The strings and the callback reach the new dialog as fields set in onShowDialog
 * before it is shown. setupViews turns each string into a Calendar through parse, applies the
 * limits, then sets the starting date. Cancel closes without calling back.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.widget.DatePicker;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date. Dates go in as "yyyy-MM-dd" (the first one picked at the start, then the earliest
 * and latest allowed, null for no limit) and come out as year, month (from 1) and day.
 */
public class SDatePicker extends SDialogBase {
    private static final String TAG = "SDatePicker";

    public interface Callback {
        void onDateSet(int year, int month, int day);
    }

    private String mDate;
    private String mMinDate;
    private String mMaxDate;
    private Callback mCallback;

    public static void showDialog(SActivityBase activity, String date, String minDate, String maxDate,
                                  Callback callback) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SDatePicker();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SDatePicker dlg = (SDatePicker) dialog;
                dlg.mDate = date;
                dlg.mMinDate = minDate;
                dlg.mMaxDate = maxDate;
                dlg.mCallback = callback;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_date_picker;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // A dialog the system re-creates has lost its callback and closes.
        if (mCallback == null) {
            dismissAllowingStateLoss();
            return;
        }
        DatePicker picker = dialog.findViewById(R.id.slib_dlg_dpk_dp_date);
        // An empty or unreadable limit parses to null and leaves that side of the picker
        // unbounded.
        Calendar min = parse(mMinDate);
        if (min != null) picker.setMinDate(min.getTimeInMillis());
        Calendar max = parse(mMaxDate);
        if (max != null) picker.setMaxDate(max.getTimeInMillis());
        Calendar start = parse(mDate);
        if (start == null) start = Calendar.getInstance();
        // Calendar months count from 0, as DatePicker's do, so the parsed fields pass straight
        // through; without a readable start date the picker opens on today.
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));

        dialog.findViewById(R.id.slib_dlg_dpk_stb_ok).setOnClickListener(v -> {
            dismiss();
            // getMonth counts from 0, so the +1 gives the month from 1 that the callback promises:
            // March arrives as 3.
            mCallback.onDateSet(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
        });
        dialog.findViewById(R.id.slib_dlg_dpk_stb_cancel).setOnClickListener(v -> dismiss());
    }

    private static Calendar parse(String date) {
        if (date == null || date.isEmpty()) return null;
        try {
            Calendar c = Calendar.getInstance();
            // Locale.US keeps digit parsing independent of the device language. The format is
            // lenient by default, so out-of-range fields roll over: month 13 becomes January of
            // the next year. The result is midnight, local time.
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }
}
