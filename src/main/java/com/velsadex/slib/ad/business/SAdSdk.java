/*
 * Adapts the TTAdSdk ad SDK, with mediation, to the SAdSdkBase contract, handing interstitial ads
 * to SInterstitialAd and open ads to SAppOpenAd. init builds the SDK config, starts the SDK and
 * preloads the interstitial unit once the start succeeds. The config includes a custom controller
 * that withholds device ids and capabilities while recommended ads are off. Showing is gated by
 * time windows: each completed show stores an epoch timestamp in SConfigsBase, and later checks
 * refuse another ad until a derived interval has passed and the postpone period allows it.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SAdSdk extends SAdSdkBase {
    /**
     * Package-visible and also passed to TTAdConfig.debug in init, so one flag controls both this
     * class's logging and the SDK debug setting.
     */
    static final boolean DEBUG = false;
    private static final String TAG = "SAdSdk";

    /**
     * Seconds handed to SSplashActivity.setMaxCountDownTime in init when an open-ad unit id is
     * configured.
     */
    public final static int SPLASH_MAX_FETCHING_SEC = 5;

    /**
     * Config key looked up through getUnitId to get the SDK app id.
     */
    private static final String AD_APP_ID = "com.velsadex.ad.csj.appid";

    /**
     * Fallback interstitial interval in seconds, used when the stored interval is zero or
     * negative.
     */
    private static final int ACT_AD_INTERVAL = 360; // 6 minutes.
    private static final int OPEN_AD_INTERVAL = 300; // 5 minutes.

    /**
     * Read live by every mCustomController callback, so changing it alters later SDK queries
     * without re-initializing.
     */
    private boolean mRecommendedAdsOn;
    /**
     * Each ReadOnce field holds "epoch,value" from makeCachedId, or "" before the first read; init
     * resets all three.
     */
    private String mAndroidIdReadOnce = "";
    private String mDevOaidReadOnce = "";
    private String mMacAddressReadOnce = "";

    @Override
    public boolean splashOpenAdEnabled(SActivityBase host) {
        // Open ads count as enabled exactly when the open-ad unit id, after getUnitId, is
        // non-empty.
        final boolean enabled = !SAppOpenAd.unitId(host).isEmpty();
        log("splashOpenAdEnabled: " + enabled);
        return enabled;
    }

    private boolean actAdAllowed() {
        final long currTs = STimestamp.getCurEpoch();
        final long lastTs = SConfigsBase.getActAdShowTimestamp();
        final int interval = getActInterval();
        // Blocks when the last show lies within the past interval seconds: with lastTs 1000 and
        // interval 360, currTs 1360 is blocked and 1361 is allowed. A lastTs later than currTs
        // fails the first test and does not block; notAtAdPostponePeriod must also pass.
        final boolean allowed = !(lastTs <= currTs && lastTs + interval >= currTs) && notAtAdPostponePeriod(currTs);
        log("zzmark actAdAllowed: " + allowed);
        return allowed;
    }

    private int getActInterval() {
        // Uses the stored interval, else 360 seconds, scaled by adIntervalPercent and floored at
        // 60. With 360 and a percent of 50 the result is 180; with a percent of 10 it is 36, which
        // is raised to 60.
        int interval = SConfigsBase.getActAdInterval();
        if (interval <= 0) {
            interval = ACT_AD_INTERVAL;
        }

        int safeInterval = interval * adIntervalPercent() / 100;
        if (safeInterval < 60) {
            safeInterval = 60;
        }
        return safeInterval;
    }

    private int getOpenInterval() {
        int interval = SConfigsBase.getOpenAdInterval();
        if (interval <= 0) {
            interval = OPEN_AD_INTERVAL;
        }
        // Capped at 900 seconds, cut to 40%, then scaled by adIntervalPercent and floored at 30. A
        // stored 1200 becomes 900, then 360, and stays 360 with a percent of 100. The default 300
        // gives 120, and with a percent of 20 gives 24, which is raised to 30.
        if (interval > 60 * 15) {
            interval = 60 * 15;
        }
        interval = (int) (interval * 0.4);
        int safeInterval = interval * adIntervalPercent() / 100;
        if (safeInterval < 30) {
            safeInterval = 30;
        }
        return safeInterval;
    }

    /**
     * Strips one leading "T" from the id SAdController returns, so "T123" yields "123"; any other
     * id is returned as is.
     */
    public static String getUnitId(Context ctx, String key) {
        String unitIdFound = SAdController.getUnitId(ctx, key);
        if (unitIdFound.startsWith("T")) {
            unitIdFound = unitIdFound.substring(1);
        }
        return unitIdFound;
    }

    /**
     * Parses "epoch,value" and returns the value while it is at most an hour old: "1000,abc" gives
     * "abc" up to epoch 4600 and null from 4601. Null, empty or comma-less input gives null. An
     * unparsable epoch is only logged, and the value is still returned.
     */
    private String getCachedId(String cached) {
        if (cached == null || cached.isEmpty()) {
            return null;
        }

        int comma = cached.indexOf(",");
        if (comma < 0)
            return null;

        String ts = cached.substring(0, comma);
        try {
            long oldTs = Long.parseLong(ts);
            if (oldTs + 60 * 60 < STimestamp.getCurEpoch()) {
                return null;
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }

        return cached.substring(comma + 1);
    }

    /**
     * A null id is stored as "", so an empty SDK read is also cached for an hour instead of being
     * retried on each call.
     */
    private String makeCachedId(String id) {
        if (id == null)
            id = "";

        return "" + STimestamp.getCurEpoch() + "," + id;
    }

    /**
     * Preloads one mediation request built from an empty AdSlot and a list holding only the
     * interstitial unit id; init calls this only after TTAdSdk.start succeeds.
     */
    private void mediationPreloadAds(SActivityBase host) {
        List<String> oriPrioritySdkList = new ArrayList<>();

        List<IMediationPreloadRequestInfo> iMediationPreloadRequestInfos = new ArrayList<>();
        final AdSlot slot = (new AdSlot.Builder()).build();
        oriPrioritySdkList.add(SInterstitialAd.unitId(host));
        iMediationPreloadRequestInfos.add(new MediationPreloadRequestInfo(8, slot, oriPrioritySdkList));
        TTAdSdk.getMediationManager().preload(host, iMediationPreloadRequestInfos, 2, 2);
    }

    private boolean readyToShowOpenAd() {
        log("to check readyToShowOpenAd");
        // Checked first, so a forbidden state refuses the open ad whatever the timestamps say.
        if (forbidden()) {
            return false;
        }

        long currTs = STimestamp.getCurEpoch();
        long lastTs = SConfigsBase.getOpenAdShowTimestamp();
        int interval = getOpenInterval();
        // Same window test as actAdAllowed, but against the open-ad timestamp and getOpenInterval.
        if (lastTs <= currTs && lastTs + interval >= currTs) {
            return false;
        }

        if (!notAtAdPostponePeriod(currTs)) {
            return false;
        }

        log("readyToShowOpenAd true");

        return true;
    }

    @Override
    public void fetch(SActivityBase host) {
        log("fetch ad");
        SInterstitialAd.getInstance().fetchAd(host);
    }

    @Override
    public void fetchOpenAd(SActivityBase host) {
        log("fetchOpenAd");
        log("zzmark fetchOpenAd");
        SAppOpenAd.getInstance().fetchAd(host);
    }

    @Override
    public void init(final SActivityBase host, final SAdController.AdInitCallback callback) {
        log("TTAdSdk init...");
        // Set before the host check, so it is marked even when a null host skips SDK setup.
        SConfigsBase.setAdsPermissionsAsked(true);
        if (host != null) {
            if (splashOpenAdEnabled(host)) {
                SSplashActivity.setMaxCountDownTime(SPLASH_MAX_FETCHING_SEC);
            }

            JSONObject adConfigObject = null;
            String adConfigString = SAdController.getInstance().getConfigString();
            // If the config string is null or not valid JSON, adConfigObject stays null and the
            // SDK starts without a local mediation config.
            if (adConfigString != null) {
                try {
                    adConfigObject = new JSONObject(adConfigString);
                } catch (JSONException e) {
                    log("JSONException: " + e.getMessage());
                }
            }

            // The app id goes through getUnitId, so a leading "T" is dropped here too.
            String appId = getUnitId(host, AD_APP_ID);

            TTAdConfig.Builder adConfigBuilder = new TTAdConfig.Builder()
                    .appId(appId)
                    .debug(DEBUG)
                    .customController(mCustomController)
                    .useMediation(true);
            if (adConfigObject != null) {
                Log.i(TAG, "zzmark AdConfigString parse --->>> OK");
                adConfigBuilder = adConfigBuilder.setMediationConfig(new MediationConfig
                        .Builder()
                        .setCustomLocalConfig(adConfigObject)
                        .build());
            }

            // Loaded before TTAdSdk.init, so the custom controller passed in the config answers
            // from the stored setting from the first SDK query.
            mRecommendedAdsOn = SConfigsBase.isRecommendedAdsOn();

            TTAdSdk.init(host.getApplication(), adConfigBuilder.build());
            // The callback is invoked only from these two SDK results; with a null host it is
            // never called.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    log("zzmark init success");
                    if (callback != null) {
                        callback.onDone(true);
                    }

                    // Runs after callback.onDone(true), and only on the success path.
                    mediationPreloadAds(host);
                }

                @Override
                public void fail(int code, String msg) {
                    log("TTAdSdk init failed: " + code + " " + msg);
                    if (callback != null) {
                        callback.onDone(false);
                    }
                }
            });
        }

        SAdController.getInstance().setInterOpenEnabled(true);

        // Clearing the caches makes the next id request read a fresh value from the SDK default.
        mAndroidIdReadOnce = "";
        mDevOaidReadOnce = "";
        mMacAddressReadOnce = "";
    }

    @Override
    public boolean isInterOpenAdAvailable() {
        return SInterstitialAd.getInstance().isAdAvailable();
    }

    @Override
    public boolean openAdAvailable() {
        return SAppOpenAd.getInstance().isAdAvailable();
    }

    @Override
    public void openAdOnRelease(FrameLayout layout) {
        SAppOpenAd.getInstance().release(layout);
    }

    @Override
    public boolean openAdsAllowed() {
        return readyToShowOpenAd();
    }

    @Override
    public boolean ready(SActivityBase host) {
        // Ignores host; the answer depends only on timestamps and the postpone period.
        return actAdAllowed();
    }

    @Override
    public void playRewardedAd(SActivityBase host, RewardedAdEventHandler eventHandler) {
    }

    @Override
    public void release(SActivityBase host) {
        SInterstitialAd.getInstance().release();
    }

    @Override
    public void requestPermissionIfNecessary(SActivityBase host) {
    }

    @Override
    public boolean needAskPermission() {
        return false;
    }

    @Override
    public void setRecommendedAdsOn(boolean on) {
        // Only updates the flag and keeps cached ids, so after turning it off and on again, an id
        // read within the past hour is returned from cache.
        mRecommendedAdsOn = on;
    }

    @Override
    public void show(SActivityBase host) {
        // Applies the same check as ready, so a caller that skips ready still cannot show inside
        // the interval.
        if (!actAdAllowed()) {
            return;
        }
        log("to show ACT ad");

        // The handler replaces whatever showInterOpenAd set on the shared SInterstitialAd, so only
        // the latest caller's handler receives events.
        SInterstitialAd.getInstance().setEventHandler(new SInterstitialAd.EventHandler() {
            @Override
            public void onLoadFail() {
                log("ACT onLoadFail");
            }

            @Override
            public void onNotReadyToShow() {
                log("ACT onNotReadyToShow");
            }

            @Override
            public void onShowAdComplete() {
                log("ACT onShowAdComplete");
                // Recording the show time here starts the window that actAdAllowed uses, so no
                // interstitial is shown again for getActInterval seconds.
                SConfigsBase.setActAdShowTimestamp(STimestamp.getCurEpoch());
                SAdController.getInstance().onAdJustShown();
            }
        });

        log("zzmark ACT CSJ show");
        SInterstitialAd.getInstance().showAd(host);
    }

    @Override
    public void showInterOpenAd(SActivityBase host) {
        // Unlike show, this applies no time check before showing.
        SInterstitialAd.getInstance().setEventHandler(new SInterstitialAd.EventHandler() {
            @Override
            public void onLoadFail() {
                log("INOPEN onLoadFail");
            }

            @Override
            public void onNotReadyToShow() {
                log("INOPEN onNotReadyToShow");
            }

            @Override
            public void onShowAdComplete() {
                log("INOPEN onShowAdComplete");
                // Stores the open-ad timestamp, not the interstitial one, so this show counts
                // against readyToShowOpenAd and not against actAdAllowed.
                SConfigsBase.setOpenAdShowTimestamp(STimestamp.getCurEpoch());
                SAdController.getInstance().onAdJustShown();
            }
        });

        log("INOPEN showInterOpenAd");
        SInterstitialAd.getInstance().showAd(host);
    }

    /**
     * Kept in a field that the handler reads when an event fires; a later showOpenAd call replaces
     * it, so an earlier callback then receives no event.
     */
    private SAdController.ShowOpenAdCallback mShowOpenAdCallback;
    @Override
    public void showOpenAd(SActivityBase host, FrameLayout layout, SAdController.ShowOpenAdCallback callback) {
        log("zzmark showOpenAd");
        mShowOpenAdCallback = callback;
        // finished is called on load failure, on not-ready and on completion. SAppOpenAd.showAd
        // returns without any event when the SDK is not ready or activity or layout is null, and
        // finished is not called then.
        SAppOpenAd.getInstance().setEventHandler(new SAppOpenAd.EventHandler() {
            @Override
            public void onLoadFail() {
                log("OPEN onLoadFail");
                if (mShowOpenAdCallback != null) {
                    mShowOpenAdCallback.finished();
                }
            }

            @Override
            public void onNotReadyToShow() {
                log("OPEN onNotReadyToShow");
                if (mShowOpenAdCallback != null) {
                    mShowOpenAdCallback.finished();
                }
            }

            @Override
            public void onShowAdComplete() {
                log("OPEN onShowAdComplete");
                // The timestamp is stored before finished, so a caller that checks openAdsAllowed
                // from finished already sees the new window.
                SConfigsBase.setOpenAdShowTimestamp(STimestamp.getCurEpoch());
                if (mShowOpenAdCallback != null) {
                    mShowOpenAdCallback.finished();
                }
                SAdController.getInstance().onAdJustShown();
            }
        });
        SAppOpenAd.getInstance().showAd(host, layout);
    }

    @Override
    public void askMemberOnFinished() {
    }

    @Override
    public boolean askMemberOrWatchVideo() {
        return false;
    }

    @Override
    public boolean forceRecommendedAdsOptionOff() {
        return false;
    }

    @Override
    public boolean showPrivacySettingsMenu() {
        return true;
    }

    /**
     * While recommended ads are off, every capability check returns false, every id getter
     * returns "" and personal ads are limited. When they are on, each id is read from the SDK
     * default at most once an hour.
     */
    private final TTCustomController mCustomController = new TTCustomController() {
        @Override
        public boolean isCanUseWifiState() {
            // When recommended ads are on, this defers to the TTCustomController default.
            if (!mRecommendedAdsOn) {
                log("isCanUseWifiState OFF");
                return false;
            }
            log("isCanUseWifiState ON");
            return super.isCanUseWifiState();
        }

        @Override
        public String getMacAddress() {
            if (!mRecommendedAdsOn) {
                log("getMacAddress OFF");
                return "";
            }

            String cachedId = getCachedId(mMacAddressReadOnce);
            if (cachedId != null) {
                log("getMacAddress ReadOnce -> " + cachedId + "(" + mMacAddressReadOnce + ")");
                return cachedId;
            }

            // The stored form is "epoch,value"; a fresh read returns the bare value, as a cached
            // one does.
            mMacAddressReadOnce = makeCachedId(super.getMacAddress());
            log("getMacAddress ON: " + mMacAddressReadOnce);
            return getCachedId(mMacAddressReadOnce);
        }

        @Override
        public boolean isCanUseWriteExternal() {
            if (!mRecommendedAdsOn) {
                log("isCanUseWriteExternal OFF");
                return false;
            }
            log("isCanUseWriteExternal ON");
            return super.isCanUseWriteExternal();
        }

        @Override
        public String getDevOaid() {
            if (!mRecommendedAdsOn) {
                log("getDevOaid OFF");
                return "";
            }

            String cachedId = getCachedId(mDevOaidReadOnce);
            if (cachedId != null) {
                log("getDevOaid ReadOnce -> " + cachedId + "(" + mDevOaidReadOnce + ")");
                return cachedId;
            }

            mDevOaidReadOnce = makeCachedId(super.getDevOaid());
            log("getDevOaid ON: " + mDevOaidReadOnce);
            return getCachedId(mDevOaidReadOnce);
        }

        @Override
        public boolean isCanUsePermissionRecordAudio() {
            // We never use permission:android.permission.RECORD_AUDIO.
            log("isCanUsePermissionRecordAudio always OFF");
            return false;
        }

        // Returns false whether recommended ads are on or off.
        @Override
        public boolean alist() {
            return false;
        }

        @Override
        public MediationPrivacyConfig getMediationPrivacyConfig() {
            // A new config object is built on each call, and its methods read mRecommendedAdsOn
            // when the SDK calls them, not when the object is made.
            return new MediationPrivacyConfig() {
                @Override
                public boolean isProgrammaticRecommend() {
                    if (!mRecommendedAdsOn) {
                        log("isProgrammaticRecommend OFF");
                        return false;
                    }
                    log("isProgrammaticRecommend ON");
                    return super.isProgrammaticRecommend();
                }

                @Override
                public boolean isLimitPersonalAds() {
                    // When recommended ads are off, this returns true, which limits personal ads.
                    if (!mRecommendedAdsOn) {
                        log("isLimitPersonalAds OFF");
                        return true;
                    }
                    log("isLimitPersonalAds ON");
                    return super.isLimitPersonalAds();
                }
            };
        }

        @Override
        public boolean isCanUseAndroidId() {
            if (!mRecommendedAdsOn) {
                log("isCanUseAndroidId OFF");
                return false;
            }
            log("isCanUseAndroidId ON");
            return super.isCanUseAndroidId();
        }

        @Override
        public String getAndroidId() {
            if (!mRecommendedAdsOn) {
                log("getAndroidId OFF");
                return "";
            }

            String cachedId = getCachedId(mAndroidIdReadOnce);
            if (cachedId != null) {
                log("getAndroidId ReadOnce -> " + cachedId + "(" + mAndroidIdReadOnce + ")");
                return cachedId;
            }

            mAndroidIdReadOnce = makeCachedId(super.getAndroidId());
            log("getAndroidId ON: " + mAndroidIdReadOnce);
            return getCachedId(mAndroidIdReadOnce);
        }
    };

    private static void log(String msg) {
        if (DEBUG)
            Log.w(TAG, msg);
    }
}
