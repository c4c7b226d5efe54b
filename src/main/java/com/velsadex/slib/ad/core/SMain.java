/*
 * Lazily creates and returns one shared SMain; since the constructor is private, getInstance is
 * the only way to obtain this SMainCb subclass.
 */
package com.velsadex.slib.ad.core;

import com.velsadex.slib.core.SMainCb;

public class SMain extends SMainCb {
    static final boolean DEBUG = false;
    private static final String TAG = "SMain";

    private static SMain sInstance = null;

    public static SMain getInstance() {
        if (sInstance == null) sInstance = new SMain();
        return sInstance;
    }

    private SMain() {
        super();
    }

    private static void log(String log) {
    }
}
