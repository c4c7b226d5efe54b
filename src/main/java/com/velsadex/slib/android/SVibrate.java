/*
 * Vibrates the device once for the given milliseconds, with the one-shot VibrationEffect on
 * Android 8 and later and the older duration call before.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * One short buzz of the given length.
 */
public class SVibrate {
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, long ms) {
        // Zero or negative lengths, like a null context, return without vibrating.
        if (context == null || ms <= 0) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ms);
        }
    }
}
