/*
 * Stand-in for the library's analytics service (the analytics hooks of every activity), which is
 * not rebuilt: the hooks only log.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.util.Log;

public class SQAnalyse {
    private static final String TAG = "SQAnalyse";
    private static final boolean DEBUG = false;

    private static SQAnalyse sInstance;

    private SQAnalyse() {
    }

    public static SQAnalyse getInstance(Context context) {
        if (sInstance == null) sInstance = new SQAnalyse();
        return sInstance;
    }

    public void onStart() {
        log("onStart");
    }

    public void onDestroy() {
        log("onDestroy");
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
