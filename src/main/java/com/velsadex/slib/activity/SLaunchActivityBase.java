package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen: it hands over to the main activity at once and closes. The main activity
 * is told that a launch screen was just displayed, so it shows no splash on this entry.
 */
public abstract class SLaunchActivityBase extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SLaunchActivityBase";
    private static final boolean DEBUG = false;

    /**
     * The class started on launch. It receives EXTRA_LAUNCH_SCREEN_DISPLAYED set to true.
     */
    public abstract Class<?> mainActivityClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, mainActivityClass());
        intent.putExtra(EXTRA_LAUNCH_SCREEN_DISPLAYED, true);
        log("start " + mainActivityClass());
        // The two-argument form skips SActivityBase.startActivity, which would tag the intent as
        // coming from inside the app; an entry from the launcher stays external, so the main
        // activity still runs its password check.
        startActivity(intent, null);
        // Finishing at once keeps this screen off the back stack, so back from the main activity
        // does not return here.
        finish();
    }

    private static void log(String msg) {
    }
}
