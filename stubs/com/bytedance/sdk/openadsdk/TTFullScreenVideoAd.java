/*
 * Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: a loaded
 * full-screen ad. Showing it opens the SDK's own screen (StandInAdActivity, a plain text "Ad");
 * the listener hears show when the screen appears and close when the user closes it.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.openadsdk.mediation.MediationAdManager;

public class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onSkippedVideo();
    }

    /** The ad whose screen is being opened or shown; the screen takes it from here. */
    static TTFullScreenVideoAd sShowing;

    private final MediationAdManager mMediationManager = new MediationAdManager(this::destroy);
    private FullScreenVideoAdInteractionListener mListener;
    private boolean mShown = false;
    private boolean mDestroyed = false;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    public MediationAdManager getMediationManager() {
        return mMediationManager;
    }

    /** An ad is shown once; a destroyed ad is not shown. */
    public void showFullScreenVideoAd(Activity activity) {
        if (activity == null || mShown || mDestroyed) return;
        mShown = true;
        sShowing = this;
        activity.startActivity(new Intent(activity, StandInAdActivity.class));
    }

    void onScreenShown() {
        if (mListener != null) mListener.onAdShow();
    }

    void onScreenClosed() {
        if (sShowing == this) sShowing = null;
        if (mListener != null) mListener.onAdClose();
    }

    /** A destroyed ad is not shown again; a screen already open still closes as usual. */
    private void destroy() {
        mDestroyed = true;
    }
}
