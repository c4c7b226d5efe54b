/*
 * Second guide page: a number picker for the cycle length in days, limited to 15..99. It starts
 * from the cycle stored in Configs and writes each change back immediately.
 */
package com.pridator.period;

import android.widget.NumberPicker;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.widget.SNumberPicker;

public class PageGuide1 extends SPageFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageGuide1";

    @Override
    public String name() {
        return "PageGuide1";
    }

    public PageGuide1() { super(R.layout.page_guide1); }

    @Override
    protected void init() {
        log("init");

        final GuideActivity guideActivity = (GuideActivity) getHost();
        if (guideActivity == null) return;

        // 85 labels cover 15..99 inclusive; label i shows i + 15.
        String[] displayedValues = new String[85];
        for (int i = 0, num = 15; num <= 99; i++, num++) {
            displayedValues[i] = "" + num;
        }

        final SNumberPicker npCycle = findViewById(R.id.snp_guide_cycle);
        npCycle.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Displayed values are cleared, the range is set, and then the labels are restored, so
        // label count and range match whenever the picker checks them.
        npCycle.setDisplayedValues(null);
        npCycle.setMinValue(15);
        npCycle.setMaxValue(99);
        npCycle.setDisplayedValues(displayedValues);
        npCycle.setValue(Configs.getPeriodCycle());
        // The stored cycle changes on every scroll step, not only when the guide ends.
        npCycle.setOnValueChangedListener((picker, oldVal, newVal) -> Configs.setPeriodCycle(newVal));
    }

    @Override
    public void update() {
        log("update");
    }

    private static void log(String msg) {
    }
}
