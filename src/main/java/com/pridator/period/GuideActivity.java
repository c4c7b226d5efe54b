package com.pridator.period;

import android.os.Bundle;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.tab.SGuideActivityBase;
import com.velsadex.slib.activity.tab.SPageFragmentBase;

/**
 * First-run guide: period duration, cycle length and the last period start.
 */
public class GuideActivity extends SGuideActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "GuideActivity";

    private static final int PAGE_NUM = 3;
    /**
     * SGuideActivityBase stores the page count as the guide step id when the guide ends or is
     * skipped, so the guide counts as done once the stored id reaches it.
     */
    private static final int GUIDE_STEP_ID = PAGE_NUM;

    @Override
    public int onFrameworkCreate(Bundle savedInstanceState) {
        log("onFrameworkCreate");
        return PAGE_NUM;
    }

    /**
     * Any position other than 1 or 2, negatives included, gets the first page, so this never
     * returns null.
     */
    @Override
    public SPageFragmentBase createPage(int position) {
        switch (position) {
            case 1: return new PageGuide1();
            case 2: return new PageGuide2();
            case 0: default:
                return new PageGuide0();
        }
    }

    /**
     * Uses the same GUIDE_STEP_ID as check(), so both agree on when the guide is done.
     */
    static boolean needToShow() {
        return needToShow(GUIDE_STEP_ID);
    }

    static void check(SActivityBase activity) {
        check(activity, GuideActivity.class, GUIDE_STEP_ID);
    }

    /**
     * Opens the guide on its last page (the last period start).
     */
    static void showLastPage(SActivityBase activity) {
        // Positions are zero-based: with PAGE_NUM 3 this opens position 2, PageGuide2.
        showPage(activity, GuideActivity.class, PAGE_NUM - 1);
    }

    private static void log(String msg) {
    }
}
