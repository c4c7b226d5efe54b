package com.velsadex.slib.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * The app's notification switch and channel. Notifications count as enabled when the app's own
 * switch is on and the system lets the app post them.
 */
public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;

    public static final String CHANNEL_ID = "slib_notify";

    private static final String PREFS_NAME = "slib_notification";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PERMISSION_ASKED = "permission_asked";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        // A null context counts as disabled.
        if (context == null) return false;
        // The app's switch starts on, so a fresh install counts as enabled whenever the system
        // allows it.
        return prefs(context).getBoolean(KEY_ENABLED, true)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Turning it on while the system blocks the app's notifications opens the system's
     * notification settings for the app, as only the user can lift that block.
     */
    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        // apply writes to disk later, but isEnabled sees the new value at once.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            // Starting an activity from a context that is not an activity needs a new task.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Turning the switch off never changes the system setting.
            context.startActivity(intent);
        }
    }

    /**
     * Creates the channel the app posts on (Android 8 and later) and returns its id.
     */
    public static String channel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only once. An existing channel is left as it is, so a changed channel name
            // string does not rename it.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.slib_notify_channel), NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(ch);
            }
        }
        // Below Android 8 no channel is created, and the id is still returned.
        return CHANNEL_ID;
    }

    /**
     * On Android 13 and later asks once for the permission to post notifications. Returns true
     * when the request was shown, so the caller's resume stops here; the answer's own resume
     * counts as coming from inside the app.
     */
    public static boolean check(SActivityBase activity) {
        if (activity == null || !SBuild.isTiramisu()) return false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return false;
        SharedPreferences prefs = prefs(activity);
        // The asked flag is set before the request, so the user is asked at most once while the
        // app's data lasts, even when the dialog is dismissed.
        if (prefs.getBoolean(KEY_PERMISSION_ASKED, false)) return false;
        prefs.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply();
        log("request POST_NOTIFICATIONS");
        // Set before the request, because the permission dialog pauses and then resumes this
        // activity.
        activity.treatNextPopOutAsInternal();
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
        return true;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
