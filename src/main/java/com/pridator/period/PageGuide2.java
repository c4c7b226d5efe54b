/*
 * Last guide page: a date picker for the first day of the latest period, capped at the picker's
 * own starting date. The chosen day is kept as mDepoch. When the guide activity fires its event
 * handler, a record marked as a period start is saved for that day, and then notify items are
 * built and the period data recomputed. update fills the subtitle with the duration and cycle
 * chosen on the earlier pages.
 */
package com.pridator.period;

import android.widget.TextView;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.widget.SDatePicker;

public class PageGuide2 extends SPageFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageGuide2";

    private int mDepoch = STimestamp.depNull();

    @Override
    public String name() {
        return "PageGuide2";
    }

    public PageGuide2() { super(R.layout.page_guide2); }

    @Override
    protected void init() {
        log("init");

        final GuideActivity guideActivity = (GuideActivity) getHost();
        if (guideActivity == null) return;

        final SDatePicker dpLast = findViewById(R.id.sdp_guide_last);
        final int cYear = dpLast.getYear();
        final int cMonth = dpLast.getMonth();
        final int cDay = dpLast.getDayOfMonth();
        // The picker's month is zero-based, so 1 is added before converting; the listener below
        // does the same.
        updateDepoch(cYear, cMonth + 1, cDay);
        // Caps the picker at its starting date, given as an unpadded year-month-day string.
        dpLast.setMaxDate(cYear + "-" + (cMonth + 1) + "-" + cDay);
        dpLast.setOnDateChangedListener((dp, year, monthOfYear, dayOfMonth) -> updateDepoch(year, monthOfYear + 1, dayOfMonth));

        // The handler reads mDepoch when it fires, not when it is installed, and does nothing if
        // no day was set.
        guideActivity.setEventHandler(() -> {
            if (!STimestamp.isDepNull(mDepoch)) {
                final Record record = new Record(mDepoch);
                record.setPeriodBegin(true);
                // makeNotifyItems and updateAtPeriodChanged run in the save callback so they work
                // from the record that was just stored.
                DataController.major(guideActivity).saveRecord(record, () -> {
                    DataController.major(guideActivity).makeNotifyItems();
                    DataController.major(guideActivity).updateAtPeriodChanged(mDepoch);
                });
            }
        });
    }

    @Override
    public void update() {
        log("update");

        updateTitle();
    }

    private void updateTitle() {
        final GuideActivity guideActivity = (GuideActivity) getHost();
        if (guideActivity == null) return;

        final TextView tvTitle = guideActivity.findViewById(R.id.tv_guide_sub_title2);
        // String.replace swaps every X and every Y in the resource text, so the placeholders must
        // be the only such letters in each translation.
        String title = getString(R.string.guide_sub_title2).replace("X", "" + Configs.getPeriodDuration())
                                                           .replace("Y", "" + Configs.getPeriodCycle());
        if (tvTitle != null) tvTitle.setText(title);
    }

    private void updateDepoch(int year, int month, int day) {
        mDepoch = STimestamp.getDepoch(year, month, day);
    }

    private static void log(String msg) {
    }
}
