/*
 * Writes debug log lines, logging a null message as "null".
 */
package com.velsadex.slib.utils;

import android.util.Log;

public abstract class SLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }
}
