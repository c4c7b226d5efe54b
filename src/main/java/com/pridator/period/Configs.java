package com.pridator.period;

import com.velsadex.slib.info.SConfigsBase;

/**
 * The app's settings, kept with the library's in SConfigsBase's preferences. The defaults hold
 * until the user changes them: a 5-day period, a 28-day cycle and period reminders on. The
 * already-scored flag is the library's (SConfigsBase.setAlreadyScored).
 */
final class Configs extends SConfigsBase {
    /**
     * Each constant's name, through toString(), is its preference key, so renaming a constant
     * leaves the stored value unread and the default comes back.
     */
    private enum CFG {
        PERIOD_DURATION,
        PERIOD_CYCLE,
        NOTIFY_PERIOD
    }

    private static final int PERIOD_DURATION_DEFAULT = 5;
    private static final int PERIOD_CYCLE_DEFAULT = 28;

    /**
     * Holds only static accessors and is never instantiated.
     */
    private Configs() {
    }

    static int getPeriodDuration() {
        return getInt(CFG.PERIOD_DURATION.toString(), PERIOD_DURATION_DEFAULT);
    }

    static void setPeriodDuration(int days) {
        putInt(CFG.PERIOD_DURATION.toString(), days);
    }

    static int getPeriodCycle() {
        return getInt(CFG.PERIOD_CYCLE.toString(), PERIOD_CYCLE_DEFAULT);
    }

    static void setPeriodCycle(int days) {
        putInt(CFG.PERIOD_CYCLE.toString(), days);
    }

    static boolean needNotifyPeriod() {
        return getBoolean(CFG.NOTIFY_PERIOD.toString(), true);
    }

    static void setNotifyPeriod(boolean on) {
        putBoolean(CFG.NOTIFY_PERIOD.toString(), on);
    }
}
