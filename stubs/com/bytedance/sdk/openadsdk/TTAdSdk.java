/*
 * Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
 * types and members ad/business/* calls. It builds its ads locally (a plain view with the word
 * "Ad"), fetches nothing from the network, and answers on the main thread, as the SDK does.
 * This file: the SDK entry point (init, start, ready state, ad and mediation managers).
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;

import java.util.List;

public final class TTAdSdk {
    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    private static TTAdConfig sConfig;
    private static boolean sReady = false;

    private TTAdSdk() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
        sReady = false;
    }

    /** Ready once init was given a config with an app id; the callback comes on the main thread. */
    public static void start(final Callback callback) {
        final TTAdConfig config = sConfig;
        post(() -> {
            if (config == null || config.appId == null || config.appId.isEmpty()) {
                sReady = false;
                if (callback != null) callback.fail(4000, "not initialised or no app id");
                return;
            }
            sReady = true;
            if (callback != null) callback.success();
        });
    }

    public static boolean isSdkReady() {
        return sReady;
    }

    public static AdManager getAdManager() {
        return new AdManager();
    }

    public static MediationManager getMediationManager() {
        return new MediationManager();
    }

    public static final class AdManager {
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative(context);
        }
    }

    public static final class MediationManager {
        /** The stand-in builds each ad when it is loaded, so there is nothing to warm up. */
        public void preload(Activity activity, List<IMediationPreloadRequestInfo> requests, int parallelNum, int requestIntervalS) {
        }
    }
}
