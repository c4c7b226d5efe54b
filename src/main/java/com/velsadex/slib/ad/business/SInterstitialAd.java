/*
 * Keeps one full-screen video ad from the TTAdSdk: fetchAd requests it, showAd displays it, and
 * the object itself receives both the load and the interaction callbacks. Two fields carry the
 * state between these steps: the loaded ad and the epoch at which the pending load began. fetchAd
 * does nothing while the SDK is not ready, while a load is still inside its time window, or while
 * an ad is already held. Load callbacks store the ad, a load error clears everything and reports
 * onLoadFail, and closing the shown ad releases it and reports onShowAdComplete. The handler
 * should be set before fetching, and showAd can only show something after a load callback has
 * stored an ad.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

public class SInterstitialAd implements TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener  {
    private static final boolean DEBUG = false;
    private static final String TAG = "SInterstitialAd";

    /**
     * Turned by SAdSdk.getUnitId into the code id that fetchAd sets on the AdSlot.
     */
    private static final String AD_UNIT_ID =  "com.velsadex.ad.csj.interstitial";
    /**
     * Length of the window, in the units of STimestamp.getCurEpoch(), during which a started fetch
     * blocks new ones, so a load whose callback never arrives stops blocking once it ends.
     */
    private static final int MAX_FETCHING_TIME = 30;

    /**
     * Epoch at which the pending load started, or STimestamp.NULL() when no load is in flight;
     * every load callback and release reset it.
     */
    private long mFetchEpoch;
    /**
     * Loaded ad waiting to be shown; while it is non-null, isAdAvailable is true and fetchAd
     * returns without loading.
     */
    private TTFullScreenVideoAd mInterstitialAd = null;
    private EventHandler mEventHandler;
    private static SInterstitialAd sInstance = null;

    /**
     * Created on the first call and shared afterwards, so a loaded ad and the fetch stamp outlive
     * the activity that requested them.
     */
    public static SInterstitialAd getInstance() {
        if (sInstance == null) sInstance = new SInterstitialAd();
        return sInstance;
    }

    public static String unitId(Context context) {
        return SAdSdk.getUnitId(context, AD_UNIT_ID);
    }

    private SInterstitialAd() {
        mFetchEpoch = STimestamp.NULL();
    }

    private static void log(String log) {
    }

    public interface EventHandler {
        void onLoadFail();
        void onNotReadyToShow();
        void onShowAdComplete();
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public void fetchAd(final AppCompatActivity activity) {
        if (!TTAdSdk.isSdkReady()) return;

        if (isFetching()) {
            log("Fetching...");
            return;
        }
        if (isAdAvailable()) {
            return;
        }

        log("to fetch ad");
        // Stamped before the request goes out, so calls made while the load is in flight stop at
        // the isFetching check.
        mFetchEpoch = STimestamp.getCurEpoch();
        String unitId = unitId(activity);
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        int orientation = 1;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(unitId)
                .setOrientation(orientation)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(true).setVolume(0.7f).setBidNotify(true)
                            .build())
                .build();
        ttAdNative.loadFullScreenVideoAd(adSlot, this);
    }

    public boolean isAdAvailable() {
        return mInterstitialAd != null;
    }

    public boolean isFetching() {
        long now = STimestamp.getCurEpoch();
        // Example: a fetch stamped at 1000 counts as in progress for readings from 1000 through
        // 1029 and not at 1030; a reading earlier than the stamp also ends it.
        return (!STimestamp.ISNULL(mFetchEpoch) && now >= mFetchEpoch && now < mFetchEpoch + MAX_FETCHING_TIME);
    }

    public void showAd(final SActivityBase activity) {
        if (!TTAdSdk.isSdkReady()) return;

        if (mInterstitialAd != null) {
            log("Will show ad.");
            // The listener is registered just before showing, so closing the ad reaches onAdClose,
            // which releases it and lets the next fetchAd load a new one.
            SConfigsBase.setLastShowAdTime(STimestamp.getCurEpoch());
            activity.treatNextPopOutAsInternal();
            mInterstitialAd.setFullScreenVideoAdInteractionListener(this);
            mInterstitialAd.showFullScreenVideoAd(activity);
        } else {
            log("Can not show ad.");
            // Without a loaded ad the handler is told instead, and no fetch is started here.
            if (mEventHandler != null) mEventHandler.onNotReadyToShow();
        }
    }

    /**
     * Clears both the ad and the stamp, so afterwards isAdAvailable and isFetching are false and
     * fetchAd can request again.
     */
    public void release() {
        if (mInterstitialAd != null && mInterstitialAd.getMediationManager() != null) {
            mInterstitialAd.getMediationManager().destroy();
        }
        mInterstitialAd = null;
        mFetchEpoch = STimestamp.NULL();
    }

    //region FullScreenVideoAdListener
    @Deprecated
    @Override
    public void onFullScreenVideoCached() {
    }

    @Override
    public void onError(int code, String message) {
        // On failure the ad and the fetch window are cleared before the handler is told, so a
        // retry can start at once instead of waiting out the 30 s window.
        log("loadAd failed with error: " + code + " " + message);
        mInterstitialAd = null;
        mFetchEpoch = STimestamp.NULL();
        if (mEventHandler != null) mEventHandler.onLoadFail();
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
        log("onFullScreenVideoAdLoad");
        // Both load callbacks store the ad and clear the stamp, so the ad counts as available from
        // whichever one arrives first.
        mInterstitialAd = ttFullScreenVideoAd;
        mFetchEpoch = STimestamp.NULL();
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
        log("OK. InterstitialAd loaded.");
        mInterstitialAd = ttFullScreenVideoAd;
        mFetchEpoch = STimestamp.NULL();
    }
    // endregion

    // region InteractionListener
    @Override
    public void onAdClose() {
        log("onAdClose");
        // Release runs before the handler, so a handler that calls fetchAd from onShowAdComplete
        // starts a fresh load.
        release();
        if (mEventHandler != null) mEventHandler.onShowAdComplete();
    }

    @Override
    public void onAdShow() {
        log("onAdShow");
    }

    @Override
    public void onAdVideoBarClick() {
        log("onAdVideoBarClick");
    }

    @Override
    public void onVideoComplete() {
        log("onVideoComplete");
    }

    @Override
    public void onSkippedVideo() {
        log("onSkippedVideo");
    }
    // endregion
}
