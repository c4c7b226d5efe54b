package com.velsadex.slib.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the minute check going while its activity lives: at the start of the next minute it sends
 * the app-private ACTION_MINUTE_TICK broadcast, which SActivityBase.BasicReceiver turns into
 * actTimeTick. The activity calls start again on each tick, which schedules the next one.
 */
public class SAlarmService {
    private static final String TAG = "SAlarmService";
    private static final boolean DEBUG = false;

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    private static final long MINUTE_MS = 60 * 1000;

    /**
     * On the main looper, so ticks run on the main thread whoever calls start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    private final Runnable mTick = () -> {
        if (mContext == null) return;
        log("tick");
        Intent intent = new Intent(ACTION_MINUTE_TICK);
        // Only this app receives it; the receiver is not exported.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    };

    /**
     * Calling it again replaces the pending tick, so there is never more than one.
     */
    public void start(Context context) {
        if (context == null) return;
        // The application context, so a pending tick keeps no activity alive.
        mContext = context.getApplicationContext();
        mHandler.removeCallbacks(mTick);
        long now = System.currentTimeMillis();
        // The delay runs to the next whole minute: now % 60000 = 45300 gives 14700 ms. Exactly on
        // a minute boundary the delay is a full 60000 ms, not 0.
        mHandler.postDelayed(mTick, MINUTE_MS - now % MINUTE_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
        // A tick already queued then finds no context and sends nothing.
        mContext = null;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
