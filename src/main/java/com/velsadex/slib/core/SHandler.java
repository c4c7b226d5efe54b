package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper, so posted work may touch views whichever thread posts it.
 */
public class SHandler extends Handler {
    public SHandler() {
        // Bound to the main looper, not the caller's, so any thread may create one.
        super(Looper.getMainLooper());
    }
}
