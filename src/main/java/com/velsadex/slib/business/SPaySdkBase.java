package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Base for payment SDK adapters (ad/business/SPaySdk in this build). A purchase is two steps: the
 * order for a payment's shop item, then the payment itself in the platform's own screen.
 */
public abstract class SPaySdkBase {
    /**
     * Told once per step: onDone when the step succeeded, onError otherwise.
     */
    public interface EventHandler {
        void onDone();
        void onError(int err, String msg);
    }

    /**
     * Receives null when SBuzApi has not been enabled yet.
     */
    public abstract boolean available(Context context);

    public abstract void makeOrder(SPayment payment, SActivityBase activity, EventHandler event);

    /**
     * SPayController calls this only after makeOrder has reported onDone.
     */
    public abstract void makePayment(SActivityBase activity, EventHandler event);

    public abstract void cancelPayment(EventHandler event);

    public abstract String paymentUnit();

    public abstract int payLogoRes();
}
