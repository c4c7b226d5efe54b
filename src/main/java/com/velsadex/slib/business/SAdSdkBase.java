/*
 * Provides the shared gating logic for an ad provider, while subclasses implement fetching,
 * showing, rewarded ads and member prompts. forbidden() decides whether ads are blocked by
 * checking VIP status first and then the server flags against the channel recorded in onAppCreate.
 * Open-ad, permission and privacy hooks default to no-ops or false, so a subclass overrides only
 * what it supports. Open dialogs are tracked in a bit mask that setDialogOpened updates, ready()
 * reads and onAppStart clears.
 */
package com.velsadex.slib.business;

import android.app.Application;
import android.util.Log;
import android.widget.FrameLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

public abstract class SAdSdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdSdkBase";

    //ads are postponed this long around the time the member dialog was shown
    private static final int ADS_DELAY_AFTER_MEM_DLG = 20;

    /**
     * Static, so every provider instance sees the channel stored by onAppCreate; adCtrlForbidden
     * switches on it.
     */
    private static String sChannel = null;

    /**
     * Bits 0 to 3 each mark one open dialog, set by setDialogOpened.
     */
    private int mDialogMask = 0;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Returns true only when the flags are non-empty, contain no T, and lack the letter for the
     * channel: H for Huawei, Y for Play, G for Global or any other channel. Empty flags or a T
     * always allow ads. onAppCreate must have run before non-empty flags arrive, since a switch on
     * a null String throws NullPointerException.
     */
    public boolean adCtrlForbidden() {
        boolean res = false;

        String flags = SConfigsBase.getServerFlags();
        if (!flags.isEmpty()) {
            log("flags: " + flags);
            if (flags.contains("T")) {
                res = false;
            } else {
                switch (sChannel) {
                    case "Huawei":
                        res = !flags.contains("H");
                        break;
                    case "Play":
                        res = !flags.contains("Y");
                        break;
                    case "Global":
                    default:
                        res = !flags.contains("G");
                        break;
                }
            }
        }

        return res;
    }

    /**
     * Scales with days of use: up to 2 days gives 100, 3 or 4 days gives 50, and 5 or more gives
     * 20.
     */
    public int adIntervalPercent() {
        int res;
        int usedDays = SConfigsBase.getUsedDays();
        log("luvqinqin USED DAYS: " + usedDays);
        if (usedDays <= 2) {
            res = 100;
        } else if (usedDays <= 4) {
            res = 50;
        } else {
            res = 20;
        }
        return res;
    }

    public abstract void askMemberOnFinished();
    public abstract boolean askMemberOrWatchVideo();

    public boolean allowRoutineMemDlg() {
        return false;
    }

    public interface RewardedAdEventHandler {
        public void onDone(boolean granted);
    }
    public abstract void playRewardedAd(SActivityBase activity, RewardedAdEventHandler adHandler);

    /**
     * VIP users are blocked before the server flags are read, so adCtrlForbidden is only consulted
     * for non-VIP users.
     */
    public boolean forbidden() {
        if (SUsrAcc.current().isVip()) {
            log("Skip ads for VIP -------------");
            return true;
        }
        return adCtrlForbidden();
    }

    public boolean needShowAnb() {
        return true;
    }

    public void onAppCreate(Application application) {
        sChannel = SAppInfo.getChannel(application);
    }

    public void onAppStart() {
        mDialogMask = 0;
    }

    public void release(SActivityBase activity) {
    }

    public boolean needAskPermission() {
        return false;
    }

    public void requestPermissionIfNecessary(SActivityBase activity) {
    }

    public abstract void fetch(SActivityBase activity);

    public int getTypeNameRes() {
        return R.string.slib_ad_dlg_ad;
    }

    /**
     * Postpones ads from the member dialog time through ADS_DELAY_AFTER_MEM_DLG after it. With a
     * dialog timestamp of 1000, ts2 becomes 1020, so 1000..1020 returns false and 999 or 1021
     * return true.
     */
    public boolean notAtAdPostponePeriod(long ts) {
        long ts2 = SConfigsBase.getMemDlgShowTimestamp();
        if (!STimestamp.ISNULL(ts2)) {
            ts2 += ADS_DELAY_AFTER_MEM_DLG;
        }
        return ts > ts2 || ts < (ts2 - ADS_DELAY_AFTER_MEM_DLG);
    }

    public boolean ready(SActivityBase activity) {
        // Only the four dialog bits are kept; the result is true only when none of them is set.
        mDialogMask = mDialogMask & 0x0F;
        return mDialogMask == 0;
    }

    public abstract void show(SActivityBase activity);

    /**
     * An index of 2 sets or clears bit 0x04; an index outside 0..3 leaves the mask unchanged.
     */
    public final void setDialogOpened(int dialogIndex, boolean opened) {
        log("misqinqin setDialogOpened " + dialogIndex + " -> " + opened);
        if ((dialogIndex >= 0) && (dialogIndex < 4)) {
            int bMask = 0x01 << dialogIndex;
            if (opened) {
                mDialogMask = mDialogMask | bMask;
            } else {
                mDialogMask = mDialogMask & (~bMask);
            }
        }
        log("misqinqin mask " + mDialogMask);
    }

    public boolean popAdsEnabled() {
        return false;
    }

    public boolean openAdsAllowed() {
        return false;
    }

    public void init(SActivityBase activity, SAdController.AdInitCallback initCallback) {
    }

    public void fetchOpenAd(SActivityBase activity) {
    }

    public boolean forceRecommendedAdsOptionOff() {
        return false;
    }

    public boolean splashOpenAdEnabled(SActivityBase activity) {
        return false;
    }

    /**
     * The default has no open ad, so it calls finished at once and callers waiting on the callback
     * can carry on.
     */
    public void showOpenAd(SActivityBase activity, FrameLayout rootView, SAdController.ShowOpenAdCallback showOpenAdCallback) {
        if (showOpenAdCallback != null) {
            showOpenAdCallback.finished();
        }
    }

    public boolean openAdAvailable() {
        return false;
    }

    public void openAdOnRelease(FrameLayout rootView) {
    }

    public boolean isInterOpenAdAvailable() {
        return false;
    }

    public void showInterOpenAd(SActivityBase activity) {
    }

    public void setInterOpenAdFinished() {
    }

    public void setRecommendedAdsOn(boolean on) {
    }

    public boolean showPrivacySettingsMenu() {
        return false;
    }
}
