/*
 * Static checks of the running Android release: each compares Build.VERSION.SDK_INT with one
 * version code and is true on that release or any later one.
 */
package com.velsadex.slib.android;

import android.os.Build;

/**
 * Checks of the running Android release.
 */
public abstract class SBuild {
    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isUpsideDownCake() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
