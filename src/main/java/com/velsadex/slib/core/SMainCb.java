package com.velsadex.slib.core;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

/**
 * App-level hooks of the main activity (ad consent and the like). Every method does nothing
 * unless a subclass overrides it.
 */
public class SMainCb {
    /**
     * Empty here, so an app overrides only the hooks it uses.
     */
    public void onCreate(SActivityBase activity) {}

    public void onDestroy(SActivityBase activity) {}

    public void showConsentForm(SActivityBase activity) {}

    /**
     * True when a consent form has been obtained, so the terms screen offers it again.
     */
    public boolean isConsentFormObtained(Context context) {
        // By default the terms screen does not offer the form again.
        return false;
    }
}
