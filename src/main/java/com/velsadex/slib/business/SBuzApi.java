package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Business side of the library, enabled by every activity. Payments go through the payment SDK,
 * so nothing is posted from here; it keeps the application context the payment checks read.
 */
public class SBuzApi {
    static final boolean DEBUG = false;
    private static final String TAG = "SBuzApi";

    private static SBuzApi sInstance = null;

    /**
     * The application context, so holding it keeps no activity alive.
     */
    private Context mContext;

    public static SBuzApi getInstance() {
        if (sInstance == null) sInstance = new SBuzApi();
        return sInstance;
    }

    private SBuzApi() {
    }

    public void enable(String apiUrlPrefix, SActivityBase activity) {
        // apiUrlPrefix is unused here. Each call with an activity stores the context again; a null
        // activity leaves the stored one.
        if (activity != null) mContext = activity.getApplicationContext();
    }

    /**
     * The application context of the first enabled activity, or null before any.
     */
    Context context() {
        return mContext;
    }
}
