package com.velsadex.slib.business;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPrivacySetActivity;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

import java.lang.ref.WeakReference;

/**
 * Process-wide facade over the ad SDK adapter (SAdSdk); screens call only this. The SDK is
 * started once ad consent is asked (or by the splash), and every show goes through the adapter's
 * frequency rules.
 */
public class SAdController {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdController";

    /**
     * Screens that show no ads while eligible() is true.
     */
    public interface SNoAds {
        boolean eligible();
    }

    public interface AdInitCallback {
        void onDone(boolean success);
    }

    public interface ShowOpenAdCallback {
        void finished();
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SAdController sInstance = null;

    private final SAdSdkBase mSdk = new SAdSdk();
    /**
     * Set once by attach and never cleared, so onAppCreate and onAppStart run at most once per
     * process.
     */
    private boolean mAppCreated = false;
    /**
     * The last result reported by mSdk.init: false until it reports, and false again after a
     * failed init.
     */
    private boolean mInitSuccess = false;
    /**
     * Off until a screen turns it on. While it is off, onResume never shows an interstitial in
     * place of the open ad.
     */
    private boolean mInterOpenEnabled = false;
    /**
     * The main activity, for the interstitial shown when it finishes and for the fetch after an
     * ad closed; weak so a finished activity is not kept.
     */
    private WeakReference<SActivityBase> mMainRef = new WeakReference<>(null);

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static SAdController getInstance() {
        if (sInstance == null) sInstance = new SAdController();
        return sInstance;
    }

    private SAdController() {
    }

    /**
     * The unit id stored in the manifest meta-data under key, "" when there is none.
     */
    public static String getUnitId(Context ctx, String key) {
        return SAppInfo.getMetaData(ctx, key);
    }

    private static boolean noAds(SActivityBase activity) {
        return (activity instanceof SNoAds) && ((SNoAds) activity).eligible();
    }

    /**
     * The adapter learns the channel (which adCtrlForbidden reads) once, from the first activity.
     */
    private void attach(SActivityBase activity) {
        if (!mAppCreated && activity != null) {
            mAppCreated = true;
            mSdk.onAppCreate(activity.getApplication());
            mSdk.onAppStart();
        }
    }

    public void init(SActivityBase activity, AdInitCallback callback) {
        attach(activity);
        // Each report replaces mInitSuccess, so a later failed init turns off the fetches in
        // onResume and onAdJustShown again.
        mSdk.init(activity, success -> {
            log("init " + success);
            mInitSuccess = success;
            if (callback != null) callback.onDone(success);
        });
    }

    public boolean initSuccess() {
        return mInitSuccess;
    }

    /**
     * Starts the SDK after consent: on the first call, and again when the consent flag was cleared
     * (the privacy screen does so when recommended ads are turned back on). Nothing starts for a
     * member or when the server forbids ads.
     */
    public void askPermission(SActivityBase activity) {
        if (activity == null || activity.isFinishing()) return;
        attach(activity);
        // A ban stops this before consent is asked or the SDK is started.
        if (mSdk.forbidden()) return;
        if (mSdk.needAskPermission()) mSdk.requestPermissionIfNecessary(activity);
        // Init runs again even after a success when the consent flag has been cleared.
        if (!mInitSuccess || !SConfigsBase.isAdsPermissionsAsked()) {
            init(activity, success -> {
                // The first fetch is made only for the main activity, and only if it is still
                // alive when init reports.
                if (success && activity.isMainActivity() && !activity.isFinishing()) mSdk.fetch(activity);
            });
        }
    }

    public String getConfigString() {
        // No local mediation config is shipped; the SDK then uses its own.
        return null;
    }

    public void setInterOpenEnabled(boolean enabled) {
        mInterOpenEnabled = enabled;
    }

    /**
     * Called when an ad has closed: the next interstitial is fetched for the main activity.
     */
    public void onAdJustShown() {
        // The weak reference gives null once the main activity is gone, and nothing is fetched
        // then.
        SActivityBase main = mMainRef.get();
        if (main != null && !main.isFinishing() && mInitSuccess) mSdk.fetch(main);
    }

    //============================================================
    //Open ad (splash)

    public boolean toShowSplash(SActivityBase activity) {
        attach(activity);
        // A screen that opts out of ads never gets the splash.
        if (noAds(activity)) return false;
        return mSdk.splashOpenAdEnabled(activity) && mSdk.openAdsAllowed();
    }

    public void fetchOpenAd(SActivityBase activity) {
        mSdk.fetchOpenAd(activity);
    }

    public boolean openAdAvailable() {
        return mSdk.openAdAvailable();
    }

    public void showOpenAd(SActivityBase activity, FrameLayout rootView, ShowOpenAdCallback callback) {
        mSdk.showOpenAd(activity, rootView, callback);
    }

    public void openAdOnRelease(FrameLayout rootView) {
        mSdk.openAdOnRelease(rootView);
    }

    //============================================================
    //Activity events

    public void beforeResume(SActivityBase activity) {
        attach(activity);
    }

    /**
     * Main activity only. Back from outside with no splash ad configured, a loaded interstitial
     * stands in for the open ad (under the open-ad interval); otherwise the next interstitial is
     * fetched.
     */
    public void onResume(SActivityBase activity) {
        // Recorded before any early return, so toShow and onAdJustShown can find the main activity
        // even while init is still pending.
        mMainRef = new WeakReference<>(activity);
        if (!mInitSuccess) {
            // Consent was asked in an earlier run, so the SDK starts without waiting for the
            // check-in (which runs at most every 120 s).
            if (SConfigsBase.isAdsPermissionsAsked()) askPermission(activity);
            return;
        }
        if (noAds(activity) || mSdk.forbidden()) return;
        // The interstitial stands in only when all of these hold: the app is entered from outside,
        // no splash open ad is configured, one is loaded and the open-ad interval allows it.
        // Showing it skips this resume's fetch.
        if (mInterOpenEnabled && !activity.startFromInsider() && !mSdk.splashOpenAdEnabled(activity)
                && mSdk.isInterOpenAdAvailable() && mSdk.openAdsAllowed()) {
            log("show inter-open ad");
            mSdk.showInterOpenAd(activity);
            return;
        }
        mSdk.fetch(activity);
    }

    public void onPause(SActivityBase activity) {
        // Nothing is held across a pause: the SDK's ad screens keep their own state.
    }

    public void onDestroy(SActivityBase activity) {
        mSdk.release(activity);
        // Only the activity being destroyed is forgotten; a newer main activity registered by its
        // own resume stays.
        if (mMainRef.get() == activity) mMainRef = new WeakReference<>(null);
    }

    public boolean onBackPressed(SActivityBase activity) {
        // The SDK's ad screens handle back themselves, so the key is never taken here.
        return false;
    }

    //============================================================
    //Interstitial

    public boolean ready(SActivityBase activity) {
        // A null activity, an opted-out screen or a server ban all count as not ready.
        if (activity == null || noAds(activity) || mSdk.forbidden()) return false;
        return mSdk.ready(activity);
    }

    public void show(SActivityBase activity) {
        // Going through ready applies the same opt-out and ban rules to every show.
        if (!ready(activity)) return;
        mSdk.show(activity);
    }

    /**
     * The interstitial of the main activity as it finishes.
     */
    public void toShow() {
        SActivityBase main = mMainRef.get();
        // Nothing is shown once the main activity is gone.
        if (main != null) show(main);
    }

    //============================================================
    //Privacy

    public boolean isRecommendedAdsOn() {
        // Read from the stored config rather than from the adapter.
        return SConfigsBase.isRecommendedAdsOn();
    }

    public void setRecommendedAdsOn(boolean on) {
        mSdk.setRecommendedAdsOn(on);
    }

    public boolean forceRecommendedAdsOptionOff() {
        return mSdk.forceRecommendedAdsOptionOff();
    }

    /**
     * The privacy settings row and its line show when the adapter has privacy settings; the row
     * opens SPrivacySetActivity.
     */
    public void privacySettingsUpdate(SActivityBase activity, int layId, int lineId) {
        if (activity == null) return;
        View lay = activity.findViewById(layId);
        View line = activity.findViewById(lineId);
        // Row and line share one visibility, so the line never shows without its row.
        int visibility = mSdk.showPrivacySettingsMenu() ? View.VISIBLE : View.GONE;
        // Either id may be missing from the layout; the other view is still updated.
        if (lay != null) {
            lay.setVisibility(visibility);
            lay.setOnClickListener(v -> SPrivacySetActivity.startActivityForResult(activity));
        }
        if (line != null) line.setVisibility(visibility);
    }

    public boolean adCtrlForbidden() {
        return mSdk.adCtrlForbidden();
    }
}
