package com.velsadex.slib.business;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.business.SPaySdk;

/**
 * Process-wide facade over the payment SDK adapter (SPaySdk). Purchases are offered only while
 * the adapter says payment is available.
 */
public class SPayController {
    static final boolean DEBUG = false;
    private static final String TAG = "SPayController";

    private static SPayController sInstance = null;

    private final SPaySdkBase mSdk = new SPaySdk();
    /**
     * Anonymous shop identity from shop/ano, for a user who has not logged in.
     */
    private int mAnoId = 0;
    /**
     * Never null: setAno stores a null token as "".
     */
    private String mAnoToken = "";

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static SPayController getInstance() {
        if (sInstance == null) sInstance = new SPayController();
        return sInstance;
    }

    private SPayController() {
    }

    public boolean available() {
        // The context is null before any SBuzApi.enable, and the adapter receives it as it is.
        return mSdk.available(SBuzApi.getInstance().context());
    }

    public void onResume(SActivityBase activity) {
        // A payment ends in the platform's screen and reports through its handler, so nothing is
        // left to pick up when the main activity comes back.
    }

    public void setAno(int id, String token) {
        mAnoId = id;
        mAnoToken = token == null ? "" : token;
        // Only the id goes to the log, never the token.
        log("ano " + mAnoId);
    }

    public String paymentUnit() {
        return mSdk.paymentUnit();
    }

    public int payLogoRes() {
        return mSdk.payLogoRes();
    }

    /**
     * Orders the item, then pays in the platform's screen; handler hears onDone once paid, or
     * onError from whichever step refused. With payment unavailable nothing is ordered.
     */
    public void pay(final SActivityBase activity, SShopItem shopItem, final SPaySdkBase.EventHandler handler) {
        if (activity == null || shopItem == null || !available()) {
            // -1 with an empty message marks a refusal made here, before the adapter was asked.
            if (handler != null) handler.onError(-1, "");
            return;
        }
        // makePayment runs only from the order's onDone, so no payment starts without an accepted
        // order.
        mSdk.makeOrder(shopItem.makePayment(), activity, new SPaySdkBase.EventHandler() {
            @Override
            public void onDone() {
                // From here on, the caller's handler hears the payment step's outcome directly
                // from the adapter.
                mSdk.makePayment(activity, handler);
            }

            @Override
            public void onError(int err, String msg) {
                log("order refused " + err + " " + msg);
                if (handler != null) handler.onError(err, msg);
            }
        });
    }
}
