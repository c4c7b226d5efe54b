package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens addresses outside the app: a web page in the browser, or this app's page in the store.
 */
public class SNet {
    private static final String TAG = "SNet";
    private static final boolean DEBUG = false;

    public static void openBrowser(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return;
        view(context, Uri.parse(url));
    }

    /**
     * The store page of this app: market://details?id=package.
     */
    public static void visitMarketDetail(Context context) {
        if (context == null) return;
        visitMarketDetail(context, context.getPackageName());
    }

    public static void visitMarketDetail(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) return;
        view(context, Uri.parse("market://details?id=" + packageName));
    }

    private static void view(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Outside an activity the intent needs its own task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser or store is installed: nothing opens.
            log("no activity for " + uri);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
