/*
 * First guide page: a number picker for the period duration in days, limited to 2..14. It starts
 * from the value stored in Configs and writes every change straight back, so nothing needs to be
 * saved when the page is left.
 */
package com.pridator.period;

import android.widget.NumberPicker;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.widget.SNumberPicker;

public class PageGuide0 extends SPageFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageGuide0";

    @Override
    public String name() {
        return "PageGuide0";
    }

    public PageGuide0() { super(R.layout.page_guide0); }

    @Override
    protected void init() {
        log("init");

        final GuideActivity guideActivity = (GuideActivity) getHost();
        if (guideActivity == null) return;

        // 13 labels for the values 2..14; label i shows i + 2.
        String[] displayedValues = new String[13];
        for (int i = 0, num = 2; num <= 14; i++, num++) {
            displayedValues[i] = "" + num;
        }

        final SNumberPicker npPeriod = findViewById(R.id.snp_guide_period);
        npPeriod.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Labels are cleared before the range changes so the new bounds aren't checked against an
        // old label array, then set again once the 13-value range is in place.
        npPeriod.setDisplayedValues(null);
        npPeriod.setMinValue(2);
        npPeriod.setMaxValue(14);
        npPeriod.setDisplayedValues(displayedValues);
        npPeriod.setValue(Configs.getPeriodDuration());
        // Each change is stored at once, with no confirm step.
        npPeriod.setOnValueChangedListener((picker, oldVal, newVal) -> Configs.setPeriodDuration(newVal));
    }

    @Override
    public void update() {
        log("update");
    }

    private static void log(String msg) {
    }
}
