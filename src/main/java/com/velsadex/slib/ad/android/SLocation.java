/*
 * Offers a location API with states, a handler interface and start and stop calls, but none of its
 * methods locate anything: getLocInfo returns "", getState always returns STATE_IDLE_NO_UPD,
 * disabled always returns true, and start and stop only log.
 */
package com.velsadex.slib.ad.android;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

public class SLocation {
    private final static boolean DEBUG = false;

    private final static String TAG = "SLocation";

    private final static int LOCATING_MIN_INTERVAL =      1;
    private final static int LOCATING_MIN_DISTANT  =      1; // 1m.
    private final static int LOCATING_DEFAULT_TIME_OUT = 450000; // 7.5 minutes.

    private final static int ERR_TIME_OUT = 1;

    private final static int MSG_LOC_UPDATED = 1;
    private final static float MIN_ACCURACY = 100f;

    public final static int STATE_IDLE_NO_UPD  = 0;
    public final static int STATE_LOCATING      = 1;
    public final static int STATE_LOC_UPDATED   = 2;
    public final static int STATE_LOC_DISABLED   = 3;

    private final SActivityBase mHost;
    /**
     * Final and set to STATE_IDLE_NO_UPD, so the state never changes and no EventHandler is ever
     * told of a change.
     */
    private final int mState = STATE_IDLE_NO_UPD;

    public interface EventHandler {
        void onStateChanged(int oldState, int newState);
    };

    public SLocation (SActivityBase host) {
        mHost = host;
    }

    public String getLocInfo(String key) {
        return "";
    }

    public int getState() { return mState; }

    public void start(EventHandler eventHandler, int timeOutMs) {
        // Defaults fineAccuracy to true.
        start(eventHandler, timeOutMs, true);
    }

    public void stop() {
        log("stop locating");
    }

    public void start(EventHandler eventHandler, int timeOutMs, boolean fineAccuracy) {
        log("start locating");
    }

    public final boolean disabled() {
        return true;
    }

    /**
     * Writes a warning only when DEBUG is true; with it false, this prints nothing.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.w(TAG, msg);
    }
}
