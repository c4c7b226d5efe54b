/*
 * Payment backend that hands ordering and the pay screen to the SWechat singleton. It reports
 * itself available only when the app info does not disallow payments and SWechat is available.
 * makeOrder passes only the shop item's sku onward, cancelPayment does nothing, and prices carry
 * the ¥ sign next to the img_wechat_pay drawable.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.opensdk.SWechat;

public class SPaySdk extends SPaySdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SPaySdk";

    private static void log(String log) {
    }

    @Override
    public boolean available(Context context) {
        return !SAppInfo.paymentDisallowed(context) &&
                SWechat.getInstance().available();
    }

    @Override
    public void makeOrder(SPayment payment, SActivityBase activity, EventHandler event) {
        // A missing payment, shop item or activity ends the call silently, without notifying the
        // event handler.
        if (payment == null || payment.shopItem == null || activity == null) return;
        SWechat.getInstance().startPay(payment.shopItem.sku, activity, event);
    }

    @Override
    public void makePayment(final SActivityBase activity, EventHandler event) {
        SWechat.getInstance().launchPayUi(activity, event);
    }

    @Override
    public void cancelPayment(EventHandler event) {

    }

    @Override
    public String paymentUnit() {
        return "¥";
    }

    @Override
    public int payLogoRes() {
        return R.drawable.img_wechat_pay;
    }
}
