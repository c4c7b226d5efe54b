/*
 * Base activity that wires each screen into the library's shared services and lifecycle rules:
 * onCreate enables the config, account, API and data singletons and registers the result launcher,
 * setContentView applies window, theme, inset and version-upgrade setup, and onResume/onPause run
 * the splash, password, notification-permission and ad checks. A per-process random token is put
 * on every intent this class launches and on its own intent, so the next onResume can tell
 * navigation inside the app apart from a return from outside. Only an outside return can trigger
 * the password screen, and only an outside pause shows the protection overlay. Subclasses choose
 * features by setting the protected flags before super.onCreate and use setContentView(int, int).
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccApi;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SBuzApi;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.core.SRes;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SDataController;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.platform.SQAnalyse;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SScreen;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Subclasses must call setContentView(layout, insetViewId), because the one-argument overload is
 * final and passes 0, which skips the inset handling.
 */
public abstract class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";
    static final boolean DEBUG = true;
    static private void log(String text) { if (DEBUG) Log.i(TAG, text); }

    /**
     * Intent extra key exposed for callers that start a screen from a notification; this class
     * never reads it.
     */
    public final static String START_BY_NOTIFICATION_CLICK = "START_BY_NOTIFICATION_CLICK";

    public static final int REQUEST_CODE_PERMISSION = 9998;
    public static final int REQUEST_CODE_PERMISSION_UNFORCED = 9999;
    public static final int REQUEST_CODE_WIDGET = 10401;

    public static final int RESULT_CODE_OK = 1;
    public static final int RESULT_CODE_CANCEL = 2;
    public static final int RESULT_CODE_CLOSE = 3;
    public static final int RESULT_CODE_ADDED = 4;
    public static final int RESULT_CODE_UPDATED = 5;
    public static final int RESULT_CODE_DELETED = 6;
    public static final int RESULT_CODE_CONFIRMED = 9;
    public static final int RESULT_CODE_SPX_PASSWORD_CANCEL = 30000;

    /**
     * Result codes defined here run from 1 to 9 plus 30000, so codes a subclass defines itself can
     * start at 100 without clashing with them.
     */
    protected static final int RESULT_CODE_USER_DEF_START__ = 100;

    /**
     * Holds one callback only: each startActivityForResult call replaces it, and it is not cleared
     * after use, so a later result with no new callback still reaches the last one set.
     */
    private SResultCallback mResultCallback;

    public static final String EXTRA_START_ACTIVITY_FROM = "EXTRA_START_ACTIVITY_FROM";
    public static final String EXTRA_START_ACTIVITY_WAY = "EXTRA_START_ACTIVITY_WAY";
    public static final String EXTRA_RESUME_ACTIVITY_FROM = "EXTRA_RESUME_ACTIVITY_FROM";
    static final String EXTRA_LAUNCH_SCREEN_DISPLAYED = "EXTRA_LUNCH_SCREEN_DISPLAYED";
    /**
     * Random per process, so an intent extra can only match it when this process attached it; a
     * restarted process gets a new token and treats older intents as coming from outside.
     */
    private static final String sInsiderToken = UUID.randomUUID().toString();
    private ActivityResultLauncher<Intent> mLauncher;

    protected boolean isMainActivity = false;
    protected boolean fullscreen = false;
    protected boolean keepScreenOn = false;
    protected boolean disableBackKey = false;
    protected boolean allowSysFontScale = false;
    protected boolean isOnResumeFinished = false;
    protected boolean needNotificationPermission = false;
    protected boolean supportNotifySounds = false;
    protected boolean needAccActivity = false;
    protected int autoQueryStatInterval = -1;
    protected int passwordProtectLayResId = 0;
    protected int adNotifyBarResId = 0;
    protected boolean enableBasicReceiver = false;
    protected boolean adjustResize = false;
    protected boolean containInterstitialAds = false;

    protected static boolean sLightTheme;
    protected static boolean sInDarkMode;
    protected static SMainCb sMainCb;

    /**
     * Not set anywhere in this class; left for the password screen's own code.
     */
    boolean isPasswordActivity = false;

    public SHttpApi httpApi;
    protected SRedDotManager rdm = new SRedDotManager(this);

    /**
     * mStartFromInsider is true when the current resume came from this app's own navigation;
     * mPauseFromInsider is true when the coming pause was caused by this activity starting or
     * finishing a screen.
     */
    private boolean mStartFromInsider = false;
    private boolean mPauseFromInsider = false;
    /**
     * Stays true while the launch screen has just been shown, so the main activity does not show
     * the splash a second time.
     */
    private boolean mLaunchScreenJustDisplayed = false;

    private BasicReceiver mBasicReceiver;
    /**
     * Day number last seen by the receiver. It starts at the null value and is set to today when
     * the receiver is registered, so the first tick does not report a date change.
     */
    private int mTodayDepoch = STimestamp.depNull();
    /**
     * Holds the activity through a WeakReference, so a registered receiver does not keep a
     * destroyed activity in memory; onReceive ignores broadcasts after the activity is collected.
     */
    public static class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<SActivityBase> mRef;
        public BasicReceiver(SActivityBase act) {
            mRef = new WeakReference<>(act);
        }

        /**
         * Reports a day change only once: for example, if the stored value is 19000 and the
         * current day is 19001, it stores 19001 and calls actDateChanged(19001), and later ticks
         * on the same day do nothing.
         */
        private void checkDepochChanged(SActivityBase act) {
            if (act != null) {
                int depoch = STimestamp.getDepoch();
                if (depoch != act.mTodayDepoch) {
                    act.mTodayDepoch = depoch;
                    act.actDateChanged(depoch);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action cannot match any case and are dropped.
            if (intent == null || intent.getAction() == null) return;
            SActivityBase act = mRef.get();
            if (act == null) return;
            switch (intent.getAction()) {
                case Intent.ACTION_DATE_CHANGED:
                    checkDepochChanged(act);
                    break;
                // A manual clock change can jump across a day boundary, so the day is checked
                // before the tick callback, which receives true to mark that the time was set.
                case Intent.ACTION_TIME_CHANGED:
                    checkDepochChanged(act);
                    act.actTimeTick(true);
                    break;
                case Intent.ACTION_TIME_TICK:
                    checkDepochChanged(act);
                    act.actTimeTick(false);
                    break;
                // The library's own minute tick also fires the minute hook, which the system
                // TIME_TICK branch does not.
                case "com.velsadex.slib.ACTION_MINUTE_TICK":
                    checkDepochChanged(act);
                    act.actTimeTick(false);
                    act.actMinuteChanged();
                    break;
            }
        }
    }

    //=========================================================
    //For overwriting
    public void actTimeTick(boolean timeSet) {}
    public void actMinuteChanged() {}
    public void actDateChanged(int depoch) {}
    //=========================================================

    public void onAccParamsUpdated(String params) {}

    /**
     * Forwards to the overridable hook, so subclasses override onAccParamsUpdated and leave this
     * entry point alone.
     */
    public void onAccParamsUpd(String params) {
        onAccParamsUpdated(params);
    }

    public boolean isMainActivity() { return isMainActivity; }

    public int adNotifyBarResId() { return adNotifyBarResId; }

    /**
     * Only called from onCreate when enableBasicReceiver is set; onDestroy unregisters it under
     * the same flag, so the flag must not change between the two.
     */
    private void registerBasicReceiver() {
        mTodayDepoch = STimestamp.getDepoch();
        if (mBasicReceiver == null) mBasicReceiver = new BasicReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction("com.velsadex.slib.ACTION_MINUTE_TICK");
        // Not exported: apart from system broadcasts such as the time ticks, only broadcasts from
        // this app's own package reach it, including the library's minute tick action.
        ContextCompat.registerReceiver(this, mBasicReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Nulls the field after unregistering, so a second call does nothing instead of throwing for a
     * receiver that is not registered.
     */
    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Gives the ad controller a chance to show an interstitial when the screen closes, and marks
     * the pause as internal so the password overlay is not shown on the way out.
     */
    @Override
    public void finish() {
        if (containInterstitialAds) {
            SAdController.getInstance().toShow();
        }
        log("BASE finish " + this.getClass());
        mPauseFromInsider = true;
        super.finish();
    }

    /**
     * Same as finish but without triggering an interstitial ad.
     */
    public void finishNow() {
        log("BASE finish " + this.getClass());
        mPauseFromInsider = true;
        super.finish();
    }

    /**
     * Stores the token on this activity's own intent, so the next onResume, after a launched
     * screen returns, is treated as internal and does not ask for the password again.
     */
    public void treatNextPopOutAsInternal() {
        getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);
    }

    public boolean startFromInsider() { return mStartFromInsider; }

    /**
     * Tags the outgoing intent so the target sees it came from inside the app, then marks this
     * activity so its next resume is internal as well.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent == null) return;
        mPauseFromInsider = true;
        log("startActivity");
        intent.putExtra(EXTRA_START_ACTIVITY_FROM, sInsiderToken);
        super.startActivity(intent);
        treatNextPopOutAsInternal();
    }

    /**
     * A password-cancel result is passed up with the same code and this screen finishes, so a
     * stack of screens unwinds one level at a time until one that does not handle it; other
     * results go to the stored callback.
     */
    private void onActivityResult(int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_CODE_SPX_PASSWORD_CANCEL) {
            log("RESULT_CODE_SPX_PASSWORD_CANCEL");
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            finish();
            return;
        }
        if (mResultCallback != null) mResultCallback.onActivityResult(resultCode, data);
    }

    public void startActivityForResult(Intent intent, SResultCallback cb) {
        startActivityForResult(intent, cb, null);
    }

    /**
     * The launcher is registered in onCreate, so calls made before onCreate finishes cannot use
     * it. Calls made while finishing, destroyed or not yet started return quietly without
     * launching and without calling back.
     */
    public void startActivityForResult(Intent intent, SResultCallback cb, ActivityOptionsCompat optionsCompat) {
        if (intent == null) return;
        if (isFinishing() || isDestroyed()) {
            log("Attempted to launch activity, but host is finishing or destroyed. " +
                "Skipping. Intent: " + intent);
            return;
        }
        Lifecycle.State state = getLifecycle().getCurrentState();
        if (!state.isAtLeast(Lifecycle.State.STARTED)) {
            log("Attempted to launch activity, but host is not in STARTED state. " +
                "Current state: " + state + ". Skipping. Intent: " + intent);
            return;
        }

        // The pause flag, token and callback are set before launching, because the launch leads to
        // onPause and later to the result.
        mPauseFromInsider = true;
        intent.putExtra(EXTRA_START_ACTIVITY_FROM, sInsiderToken);
        mResultCallback = cb;
        if (optionsCompat == null) mLauncher.launch(intent);
        else mLauncher.launch(intent, optionsCompat);
        treatNextPopOutAsInternal();
        log("startActivityForResult => " + getApplicationInfo().packageName);
    }

    /**
     * Android 14 and later use overrideActivityTransition with the CLOSE type, and older versions
     * fall back to overridePendingTransition; a null activity does nothing.
     */
    public static void overrideCloseTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity == null) return;
        if (SBuild.isUpsideDownCake()) activity.overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim);
        else activity.overridePendingTransition(enterAnim, exitAnim);
    }
    public void overrideCloseTransition(int enterAnim, int exitAnim) {
        overrideCloseTransition(this, enterAnim, exitAnim);
    }

    public static void overrideOpenTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity == null) return;
        if (SBuild.isUpsideDownCake()) activity.overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim);
        else activity.overridePendingTransition(enterAnim, exitAnim);
    }
    public void overrideOpenTransition(int enterAnim, int exitAnim) {
        overrideOpenTransition(this, enterAnim, exitAnim);
    }

    /**
     * Reads and then removes the token and the launch-screen flag, so they count for one resume
     * only; a later return from outside finds neither and is treated as external.
     */
    private void parseIntentExtra() {
        mLaunchScreenJustDisplayed = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String startFrom = extras.getString(EXTRA_START_ACTIVITY_FROM, "");
            // Only an exact token match counts; a missing extra gives the empty default, which
            // never equals a UUID string.
            if (sInsiderToken.equals(startFrom)) mStartFromInsider = true;
            mLaunchScreenJustDisplayed = extras.getBoolean(EXTRA_LAUNCH_SCREEN_DISPLAYED, false);
        }
        getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        getIntent().removeExtra(EXTRA_LAUNCH_SCREEN_DISPLAYED);
        log("mStartFromInsider " + mStartFromInsider);
    }

    /**
     * Returns true when the splash screen was started, so onResume stops there; if the splash ends
     * with RESULT_CODE_CLOSE, this host finishes too.
     */
    private boolean splashCheck() {
        if (SAdController.getInstance().toShowSplash(this)) {
            SSplashActivity.start(this, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_CLOSE) finish();
            });
            return true;
        }
        return false;
    }

    /**
     * Each step that starts another screen or dialog sets isOnResumeFinished and returns, so the
     * later steps run only when nothing was shown.
     */
    public void resumeCheck() {
        log( "resumeCheck...");
        // Password is asked only on a return from outside, with protection turned on and a
        // non-empty stored password.
        if (!mStartFromInsider && SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            log( "1. SPasswordActivity");
            SPasswordActivity.startCheckPassword(this, null);
            isOnResumeFinished = true;
            return;
        }
        log( "-1. finished");

        // SNotification.check's result decides whether the rest is skipped: true means it is
        // handling the permission, so scoring and ads wait for a later resume.
        if (isMainActivity && needNotificationPermission) {
            log( "2. needNotificationPermission");
            isOnResumeFinished = SNotification.check(this);
            if (isOnResumeFinished) return;
        }
        log( "-2. finished");

        if (isMainActivity) {
            SAskScoringDlg.check(this);
            SPayController.getInstance().onResume(this);
            SAdController.getInstance().onResume(this);
        }
    }

    /**
     * Called from both setContentView and onResume, so the interval check keeps repeated calls
     * from repeating the check-ins.
     */
    @SuppressWarnings("deprecation")
    private void tryQueryStat() {
        final int minInterval = 10;
        final int maxInterval = 120;
        long epoch = STimestamp.getCurEpoch();
        long last = SConfigsBase.getLastQueryStatTime();
        Log.i(TAG, "[SYS] QueryStat epoch " + epoch);
        Log.i(TAG, "[SYS] QueryStat last " + last);
        // Runs when at least 120 units of getCurEpoch have passed, or when the stored time is more
        // than 10 ahead because the clock went back: with last 1000, epoch 1119 skips, 1120 runs,
        // and 985 also runs.
        if (last > epoch + minInterval || epoch >= last + maxInterval) {
            // Once the stat check-in completes, the ad controller is asked to request its
            // permission.
            SCoreApi.getInstance().statCheckIn(() -> SAdController.getInstance().askPermission(this));
            Log.i(TAG, "[SYS] Start accountCheckIn...");
            SAccApi.getInstance().checkIn(checkResult -> {
                Log.i(TAG, "[SYS] Account check-in finished: " + checkResult);
                // With needAccActivity set, the screen closes after check-in if no user account is
                // signed in.
                if (needAccActivity) accountCheck();
            });
            // The time is stored right away, not when the callbacks finish, so calls made while
            // they are still running are throttled too.
            SConfigsBase.setLastQueryStatTime(epoch);
        }
    }

    /**
     * Returns true and finishes the screen when there is no current user account; false means the
     * caller can go on.
     */
    public boolean accountCheck() {
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return true;
        }
        return false;
    }

    //============================================================
    //Standard Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so time callbacks run for the whole life
        // of the activity, including while it is paused.
        if (enableBasicReceiver) registerBasicReceiver();

        SScreen.load(this);
        SConfigsBase.load(this);
        SDataController.major().enable(this);

        SUsrAcc.init(SAppInfo.getPackageName(this));
        SNotifyController.getInstance().load();

        // All three API singletons share the same URL prefix from the app info, and so does the
        // per-activity httpApi.
        SHttpApi.init();
        String apiUrlPrefix = SAppInfo.getApiUrlPrefix(this);
        httpApi = new SHttpApi(apiUrlPrefix);
        SCoreApi.getInstance().enable(apiUrlPrefix, this);
        SAccApi.getInstance().enable(apiUrlPrefix, this);
        SBuzApi.getInstance().enable(apiUrlPrefix, this);

        // Must be registered during creation, because AndroidX refuses to register a result
        // launcher once the lifecycle has reached STARTED.
        mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResult(result.getResultCode(), result.getData())
        );

        // Read early so the value is known before the first onResume; parseIntentExtra reads and
        // clears it again there.
        mLaunchScreenJustDisplayed = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) mLaunchScreenJustDisplayed = extras.getBoolean(EXTRA_LAUNCH_SCREEN_DISPLAYED, false);
    }

    @CallSuper
    @Override
    public void onStart() {
        log("BASE onStart");
        super.onStart();
        SQAnalyse.getInstance(this).onStart();
        if (supportNotifySounds) SNotifySounds.getInstance().load(this);

        // The days-used counter goes up only when today's day number is above the stored one:
        // stored 19000 and today 19001 gives one more day, and a clock set back to 18999 changes
        // nothing.
        int depoch = STimestamp.getDepoch();
        long lastDepoch = SConfigsBase.getLastUsedDepoch();
        Log.i(TAG, "[SYS] getLastUsedDepoch: " + lastDepoch + " (today " + depoch + ")");
        if (depoch > lastDepoch) {
            SConfigsBase.setLastUsedDepoch(depoch);
            SConfigsBase.setUsedDays(SConfigsBase.getUsedDays() + 1);
        }
        Log.i(TAG, "[SYS] getUsedDays: " + SConfigsBase.getUsedDays());

        SImageManager.getInstance().onStart(this);
    }

    /**
     * The splash screen runs only the platform resume and skips every library check, which keeps
     * it from showing a splash or password screen over itself.
     */
    @Override
    public void onResume() {
        if (this instanceof SSplashActivity) {
            super.onResume();
            isOnResumeFinished = true;
            return;
        }

        log("BASE onResume");

        tryQueryStat();
        SCoreApi.getInstance().doTest();

        // Screens that implement SIgnoreResumeCheck skip both the ad controller's pre-resume step
        // and resumeCheck.
        if (!(this instanceof SIgnoreResumeCheck)) SAdController.getInstance().beforeResume(this);
        super.onResume();

        // The protection overlay shown in onPause is hidden again here; if a password is needed,
        // resumeCheck starts the password screen.
        if (passwordProtectLayResId != 0) {
            View view = findViewById(passwordProtectLayResId);
            if (view != null) view.setVisibility(View.INVISIBLE);
        }

        // Both flags are reset before parseIntentExtra, because it only ever sets
        // mStartFromInsider to true; without the reset an earlier internal return would stay in
        // effect.
        mStartFromInsider = false;
        mPauseFromInsider = false;
        isOnResumeFinished = false;

        parseIntentExtra();

        updateResizableFonts();
        rdm.onResume();

        // The splash is only for the main activity on a return from outside when the launch screen
        // was not just displayed.
        if (isMainActivity && !mStartFromInsider && !mLaunchScreenJustDisplayed) {
            log("0. check splash");
            isOnResumeFinished = splashCheck();
            if (isOnResumeFinished) return;
        }

        if (!(this instanceof SIgnoreResumeCheck)) {
            resumeCheck();
            if (isOnResumeFinished) return;
        }
        log("BASE onResume End");
    }

    @Override
    public void onPause() {
        log("BASE onPause");
        // When the pause comes from leaving the app rather than from this screen's own navigation,
        // the overlay covers the content until the next onResume.
        if (!mPauseFromInsider && passwordProtectLayResId != 0) {
            if (SConfigsBase.needPasswordProtection()) {
                View view = findViewById(passwordProtectLayResId);
                if (view != null) view.setVisibility(View.VISIBLE);
            }
        }
        if (isMainActivity) SAdController.getInstance().onPause(this);
        super.onPause();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        log("BASE onDestroy " + this.getClass());

        SQAnalyse.getInstance(this).onDestroy();
        if (supportNotifySounds) SNotifySounds.getInstance().release();
        // Unregistering drops the result callback registration for this launcher.
        if (mLauncher != null) mLauncher.unregister();
        if (isMainActivity) SAdController.getInstance().onDestroy(this);
        if (isMainActivity && sMainCb != null) sMainCb.onDestroy(this);
        SImageManager.getInstance().onDestroy();
        // Same flag as in onCreate, so the receiver is only unregistered when it was registered.
        if (enableBasicReceiver) unregisterBasicReceiver();

        super.onDestroy();
    }

    /**
     * The back key is swallowed when disableBackKey is set, or when the ad controller reports that
     * it handled it; otherwise normal back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey) return true;
            else if (SAdController.getInstance().onBackPressed(this)) return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //============================================================
    //Update Check
    public void onVersionUpgraded(int oldVersion, int newVersion) {
        // Posted from setContentView after the stored version was updated; it also runs on a
        // downgrade, when oldVersion is greater than newVersion.
        Log.i(TAG, "[SYS] Version Upgraded " + oldVersion + " to " + newVersion);
    }

    //============================================================
    //Interstitial Ad
    public boolean interstitialAdReady() { return SAdController.getInstance().ready(this); }
    /**
     * interstitialAdReady and showInterstitialAd both pass this activity to the ad controller
     * singleton.
     */
    public void showInterstitialAd() { SAdController.getInstance().show(this); }

    //============================================================
    //Resizable Font
    public void addResizableFontItem(int id) { SResizableFontManager.getInstance().addItem(id); }
    /**
     * Registers a view id with its size options with the shared font manager; updateResizableFonts
     * applies the current font level to all registered items on every resume.
     */
    public void addResizableFontItem(int id, int textSize, int tId, int s, int m, int l) {
        SResizableFontManager.getInstance().addItem(id, textSize, tId, s, m, l);
    }
    public void updateResizableFonts() {
        SResizableFontManager.getInstance().update(this, SFont.getLevel());
    }

    //============================================================
    @Deprecated(forRemoval = true)
    @Override
    public final void setContentView(int layoutResID) { setContentView(layoutResID, 0); }

    /**
     * Window flags are set before super.setContentView, and the status bar, insets and main
     * callback are set after it, once the views exist.
     */
    public void setContentView(int layoutResID, int insetViewId) {
        log("setContentView");
        tryQueryStat();
        if (fullscreen) SScreen.setFullscreen(this);
        if (keepScreenOn) getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Records the time of first initialisation once; later calls see a non-null value and only
        // log it.
        long initiateTime = SConfigsBase.getInitiateTime();
        if (STimestamp.ISNULL(initiateTime)) {
            Log.i(TAG, "[SYS] FIRST TIME init.");
            SConfigsBase.setInitiateTime(STimestamp.getCurEpoch());
        }
        else Log.i(TAG, "[SYS] initiate time is " + initiateTime);

        super.setContentView(layoutResID);
        SRes.major().checkIn(this);

        // The status bar gets dark icons when the light theme is set, or when colorPrimaryDark is
        // exactly opaque white.
        if (sLightTheme) SScreen.setStatusBarLightTheme(this, true);
        else if (ContextCompat.getColor(this, R.color.colorPrimaryDark) == 0xFFFFFFFF) SScreen.setStatusBarLightTheme(this, true);

        // The inset view's layout params must be MarginLayoutParams, as the listener casts them
        // without a check.
        if (insetViewId != 0) {
            View view = findViewById(insetViewId);
            if (view != null) {
                ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                    Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
                    Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.topMargin = barInsets.top;
                    // With adjustResize the keyboard can raise the bottom margin: keyboard 800 and
                    // bars 48 give 800, while without the flag the margin stays 48.
                    mlp.bottomMargin = adjustResize ? Math.max(imeInsets.bottom, barInsets.bottom) : barInsets.bottom;
                    v.setLayoutParams(mlp);
                    return insets;
                });
            }
        }

        if (isMainActivity && sMainCb != null) sMainCb.onCreate(this);

        // The version check runs at most once per change: with last 41 and current 42, the upgrade
        // source 41 and the new version 42 are stored, then onVersionUpgraded(41, 42) is posted.
        int lastVersion = SConfigsBase.getLastKnownVersion();
        int currentVersion = SAppInfo.getBuildNumber(this);
        if (lastVersion != currentVersion) {
            // A downgrade updates the last-known version but leaves the upgrade source unchanged.
            if (currentVersion > lastVersion) SConfigsBase.setUpgradeFromVersion(lastVersion);
            SConfigsBase.setLastKnownVersion(currentVersion);
            new SHandler().post(() -> onVersionUpgraded(lastVersion, currentVersion));
        }
    }

    /**
     * A mode of 0 skips that part, so callers pass 0 for the feature they do not want.
     */
    public static void setupSystemBars(SActivityBase activity, int cutoutMode, int navigationMode) {
        if (activity == null) return;
        if (cutoutMode != 0) SScreen.supportFixForCutout(activity, cutoutMode);
        if (navigationMode != 0) SScreen.setupFakeNavigationBar(activity, navigationMode);
    }

    /**
     * When run, rebuilds this activity through recreate(), which goes through the full destroy and
     * create lifecycle.
     */
    private final Runnable runnableRecreate = () -> {
        log("recreate");
        recreate();
    };
}
