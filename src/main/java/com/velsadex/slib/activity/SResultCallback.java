package com.velsadex.slib.activity;

import android.content.Intent;

/**
 * Receives the result of an activity started through SActivityBase.startActivityForResult; data
 * may be null.
 */
public interface SResultCallback {
    /**
     * resultCode is the value the started activity passed to setResult.
     */
    void onActivityResult(int resultCode, Intent data);
}
