/*
 * Writes one integer setting under its config constant's name and applies the edit asynchronously.
 */
package com.velsadex.slib.info;

import android.content.SharedPreferences;

public abstract class ConfigPrefs {
    public static void putConfigInt(SConfigsBase.BASE_CFG cfg, SharedPreferences.Editor editor, int val) {
        String key = cfg.toString();
        editor.putInt(key, val);
        editor.apply();
    }
}
