/*
 * Full-screen splash that waits a bounded time for an app-open ad and then closes itself, checking
 * the password first when protection is on and a password is set. onCreate starts ad
 * initialisation and picks a slogan image by language; every resume records the show time and
 * starts a tick loop in mRunnable. Each tick counts down, starts the ad fetch once initialisation
 * has succeeded, and ends the loop as soon as an ad is available, either showing it with close as
 * its callback or closing at once. Pausing stops the loop and resets the countdown, and close acts
 * at most once per activity.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.AccountTextBuilder;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

public class SSplashActivity extends SActivityBase {
    private static final String TAG = "SSplashActivity";
    private static final boolean DEBUG = false;

    private static final int CLOSE_COUNTDOWN_TIME = 6;

    /**
     * Tick length in milliseconds; the countdown values below count ticks, not seconds.
     */
    private static final int TIME_TICK = 50;
    /**
     * 40 ticks of 50 ms, so 2 seconds by default.
     */
    private static final int MAX_COUNTDOWN_TIME = 40;
    /**
     * Shared by all instances and read when an instance is created and on pause, so a change
     * applies the next time a countdown starts.
     */
    private static int maxCountDownTime = MAX_COUNTDOWN_TIME;
    private static final int MAX_DISABLE_TIME = 10;

    private int mCountdownTick = maxCountDownTime;
    private int mDisableTick = MAX_DISABLE_TIME;
    private SHandler mHandler;

    private FrameLayout mAdContainer;
    private boolean mFetchStarted = false;
    /**
     * Extra ticks to wait after the countdown runs out with no ad.
     */
    private int mCloseTick = CLOSE_COUNTDOWN_TIME;

    /**
     * Guards close so the ad callback and the tick loop cannot finish twice or start two password
     * checks.
     */
    private boolean mClosed = false;

    public static void setMaxCountDownTime(int seconds) {
        // Converts seconds to ticks: 3 seconds gives 3000 / 50 = 60 ticks; integer division drops
        // any fraction of a tick.
        maxCountDownTime = seconds * 1000 / TIME_TICK;
    }

    public static void start(SActivityBase activity, SResultCallback callback) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SSplashActivity.class);
        activity.startActivityForResult(intent, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreen = true;
        disableBackKey = true;

        mFetchStarted = false;

        // mFetchStarted makes sure the fetch starts at most once, either here when init reports
        // success or later from the tick loop.
        SAdController.getInstance().init(this, success -> {
            if (success) {
                mFetchStarted = true;
                SAdController.getInstance().fetchOpenAd(SSplashActivity.this);
            }
        });

        setContentView(R.layout.slib_activity_splash, 0);

        mAdContainer = findViewById(R.id.slib_spa_lay_ad_container);
        View bodyLay = findViewById(R.id.slib_spa_lay_body);
        bodyLay.setOnClickListener(v -> {
            // swallow clicks on the body
        });

        ImageView sloganIv = findViewById(R.id.slib_spa_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log(AccountTextBuilder.concat("LANG: ", lang));
        // Both Portuguese codes share one image, and any language not listed falls back to the
        // default slogan.
        switch (lang) {
            case "de-de": sloganIv.setImageResource(R.drawable.img_ad_slogan_de); break;
            case "es-es": sloganIv.setImageResource(R.drawable.img_ad_slogan_es); break;
            case "fr-fr": sloganIv.setImageResource(R.drawable.img_ad_slogan_fr); break;
            case "in-id": sloganIv.setImageResource(R.drawable.img_ad_slogan_id); break;
            case "it-it": sloganIv.setImageResource(R.drawable.img_ad_slogan_it); break;
            case "ja-jp": sloganIv.setImageResource(R.drawable.img_ad_slogan_ja); break;
            case "ko-kr": sloganIv.setImageResource(R.drawable.img_ad_slogan_ko); break;
            case "ms-my": sloganIv.setImageResource(R.drawable.img_ad_slogan_ms); break;
            case "nl-nl": sloganIv.setImageResource(R.drawable.img_ad_slogan_nl); break;
            case "pt-br":
            case "pt-pt": sloganIv.setImageResource(R.drawable.img_ad_slogan_pt); break;
            case "ru-ru": sloganIv.setImageResource(R.drawable.img_ad_slogan_ru); break;
            case "th-th": sloganIv.setImageResource(R.drawable.img_ad_slogan_th); break;
            case "tl-ph": sloganIv.setImageResource(R.drawable.img_ad_slogan_tl); break;
            case "zh-cn": sloganIv.setImageResource(R.drawable.img_ad_slogan_cn); break;
            case "zh-tw": sloganIv.setImageResource(R.drawable.img_ad_slogan_tw); break;
            case "ar": sloganIv.setImageResource(R.drawable.img_ad_slogan_ar); break;
            default: sloganIv.setImageResource(R.drawable.img_ad_slogan); break;
        }
    }

    @Override
    public void onDestroy() {
        // The ad is released from its container before the base teardown; the tick loop is stopped
        // and the back key enabled again after it.
        SAdController.getInstance().openAdOnRelease(mAdContainer);
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        disableBackKey = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

        // Stopping and resetting here makes each resume start a full countdown in begin();
        // mCloseTick is not reset, so close ticks already spent stay spent.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTick = maxCountDownTime;
            mDisableTick = MAX_DISABLE_TIME;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        begin();
    }

    private void begin() {
        // The show time is recorded on every resume, not only the first.
        SConfigsBase.setLastShowSplashTime(STimestamp.getCurEpoch());

        if (mHandler == null) {
            mHandler = new SHandler();
        }
        // The first tick runs after 10 ms rather than a full tick.
        mHandler.postDelayed(mRunnable, 10);
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isDone = false;
            // Trace with defaults and no ad: 40 runs bring the countdown to 0, then 6 close ticks
            // follow, so close is called on the 46th run, about 10 + 45 × 50 = 2260 ms after
            // resume.
            if (mCountdownTick > 0) {
                mCountdownTick--;
                if (mDisableTick > 0) {
                    mDisableTick--;
                }
                // Lets the fetch start later if init succeeded without the onCreate callback
                // having started it.
                if (!mFetchStarted && SAdController.getInstance().initSuccess()) {
                    mFetchStarted = true;
                    SAdController.getInstance().fetchOpenAd(SSplashActivity.this);
                }
                // An available ad ends the loop, since the method returns without posting again.
                // The ad is shown only once ads permissions were asked; otherwise the splash
                // closes at once.
                if (SAdController.getInstance().openAdAvailable()) {
                    mCloseTick = CLOSE_COUNTDOWN_TIME;
                    if (SConfigsBase.isAdsPermissionsAsked()) {
                        SAdController.getInstance().showOpenAd(SSplashActivity.this, mAdContainer, SSplashActivity.this::close);
                    } else {
                        close();
                    }
                    return;
                }
            } else {
                // With no ad the splash closes CLOSE_COUNTDOWN_TIME ticks after the countdown.
                mCloseTick--;
                if (mCloseTick <= 0) {
                    isDone = true;
                }
            }

            if (isDone) {
                close();
            } else {
                mHandler.postDelayed(mRunnable, TIME_TICK);
            }
        }
    };

    public void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;

        // The splash finishes after the password screen returns, whatever its result.
        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this, (result, data) -> {
                finish();
            });
        } else {
            finish();
        }
    }

    private static void log(String msg) {
    }

}
