/*
 * Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: the
 * mediation handle of a loaded ad; destroy() drops the ad.
 */
package com.bytedance.sdk.openadsdk.mediation;

public final class MediationAdManager {
    private final Runnable mOnDestroy;

    public MediationAdManager(Runnable onDestroy) {
        mOnDestroy = onDestroy;
    }

    public void destroy() {
        mOnDestroy.run();
    }
}
