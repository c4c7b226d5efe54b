/*
 * Supplies MainActivity as the main activity class to the library's launch activity base by
 * overriding mainActivityClass().
 */
package com.pridator.period;

import com.velsadex.slib.activity.SLaunchActivityBase;

public class LaunchActivity extends SLaunchActivityBase {
    private final static String TAG = "LaunchActivity";
    private final static boolean DEBUG = false;

    @Override
    public Class<?> mainActivityClass() {
        return MainActivity.class;
    }

    private static void log(final String msg) {
    }
}
