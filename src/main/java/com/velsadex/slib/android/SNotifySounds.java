/*
 * Keeps one process-wide holder of the system's default notification sound: getInstance creates it
 * on first call, and load fetches the ringtone only while none is held, until release stops and
 * drops it so a later load fetches it anew.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Holds the system's default notification sound while an activity that supports sounds runs.
 */
public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    private static SNotifySounds sInstance;

    private Ringtone mRingtone;

    private SNotifySounds() {
    }

    public static SNotifySounds getInstance() {
        if (sInstance == null) sInstance = new SNotifySounds();
        return sInstance;
    }

    public void load(Context context) {
        if (context == null || mRingtone != null) return;
        mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    public void release() {
        if (mRingtone != null) {
            // Stopping first ends any sound still playing before the reference is dropped.
            mRingtone.stop();
            mRingtone = null;
        }
    }
}
