/*
 * Loads and shows one splash-style open ad through TTAdSdk, placing its view in a caller's
 * FrameLayout. A single shared instance holds the loaded ad and the event handler. fetchAd
 * requests an ad and keeps it once it renders, showAd displays it or triggers a fetch when none is
 * held, and closing the ad releases it before telling the handler. The handler must be set with
 * setEventHandler before showAd for onShowAdComplete, onLoadFail or onNotReadyToShow to reach it.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

public class SAppOpenAd {
    private final static boolean DEBUG = false;
    private final static String TAG = "SAppOpenAd";

    private final static String AD_UNIT_ID = "com.velsadex.ad.csj.open";

    public interface EventHandler {
        void onShowAdComplete();
        void onLoadFail();
        void onNotReadyToShow();
    }

    /**
     * Non-null only after a render succeeds; isAdAvailable reports this, and release or a render
     * failure clears it.
     */
    private CSJSplashAd mAppOpenAd = null;
    private EventHandler mEventHandler;

    /**
     * Created lazily by getInstance; every caller shares this ad and handler.
     */
    private static SAppOpenAd sInstance;

    private SAppOpenAd() {

    }

    public static SAppOpenAd getInstance() {
        if (sInstance == null)
            sInstance = new SAppOpenAd();
        return sInstance;
    }

    public static String unitId(Context ctx) {
        // The unit id passes through SAdSdk.getUnitId, so a leading "T" is dropped; an empty id
        // makes fetchAd do nothing.
        return SAdSdk.getUnitId(ctx, AD_UNIT_ID);
    }

    public void fetchAd(final Context context) {
        // Returns without loading when context is null, the SDK is not ready, no unit id is set,
        // or an ad is already held.
        if (context == null)
            return;

        if (!TTAdSdk.isSdkReady())
            return;

        final String adUnitId = unitId(context);
        if (adUnitId.isEmpty()) {
            return;
        }

        // Have we already loaded an ad?
        if (isAdAvailable()) {
            return;
        }

        log("to fetch ad");
        int screenWidth = SScreen.screenWidth;
        int screenHeight = SScreen.screenHeight;

        // Image size comes from SScreen's current screen width and height.
        final AdSlot slot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setImageAcceptedSize(screenWidth, screenHeight)
                .build();

        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(context);
        ttAdNative.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(CSJSplashAd splashAd) {
                log("onSplashRenderSuccess");
                // The ad is kept only once it renders; load success and load failure only log.
                mAppOpenAd = splashAd;
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd splashAd, CSJAdError csjAdError) {
                log("onSplashLoadFail(" + csjAdError.getCode() + "): " + csjAdError.getMsg());
                // Only a render failure notifies the handler, with onLoadFail.
                if (mEventHandler != null) {
                    mEventHandler.onLoadFail();
                }
                mAppOpenAd = null;
            }

            @Override
            public void onSplashLoadSuccess(CSJSplashAd splashAd) {
                log("onSplashLoadSuccess");
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                log("onSplashLoadFail(" + csjAdError.getCode() + "): " + csjAdError.getMsg());
            }
        }, 5000);
    }

    public boolean isAdAvailable() {
        return mAppOpenAd != null;
    }

    public void release(FrameLayout layout) {
        // Destroys the ad's mediation manager when there is one; a null layout, as passed on
        // close, skips the view reset.
        if (mAppOpenAd != null) {
            if (mAppOpenAd.getMediationManager() != null) {
                mAppOpenAd.getMediationManager().destroy();
            }
        }
        mAppOpenAd = null;
        if (layout != null) {
            layout.setVisibility(View.GONE);
            layout.removeAllViews();
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void showAd(Activity activity, FrameLayout layout) {
        if (!TTAdSdk.isSdkReady())
            return;

        if (activity == null || layout == null)
            return;

        // With no ad held, this starts a fetch and reports onNotReadyToShow, and nothing is shown
        // from this call.
        if (!isAdAvailable()) {
            log("Can not show ad.");
            fetchAd(activity);
            if (mEventHandler != null) {
                mEventHandler.onNotReadyToShow();
            }
            return;
        }

        log("Will show ad.");
        // Stored in SConfigsBase as soon as display begins, before any close.
        SConfigsBase.setLastShowAdTime(STimestamp.getCurEpoch());
        // Old views are removed so the splash view is the layout's only child.
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);

        mAppOpenAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                log("onAdShow");
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                log("onAdClicked");
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                log("onSplashAdClose: " + closeType);
                // Released before notifying, so a handler calling fetchAd loads a new ad instead of
                // seeing this one as available, and its mediation manager is still destroyed.
                release(null);
                if (mEventHandler != null) {
                    mEventHandler.onShowAdComplete();
                }
            }
        });
        layout.addView(mAppOpenAd.getSplashView());
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.w(TAG, msg);
    }
}
