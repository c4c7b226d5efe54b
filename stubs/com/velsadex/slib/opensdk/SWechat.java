/*
 * Stand-in for the library's WeChat bridge (WeChat Pay and WeChat sign-in), which is not rebuilt.
 * It answers unpaid: available() is false, an order or a payment is refused and nothing is bought.
 * Only a test's own call (setAnswersForTest) may make it answer otherwise. There is never a WeChat
 * session, so logout has nothing to end.
 */
package com.velsadex.slib.opensdk;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPaySdkBase;

public class SWechat {
    public static final int ERR_NOT_PAID = -2;

    private static SWechat sInstance = null;

    private boolean mAvailable = false;
    private boolean mPays = false;

    public static SWechat getInstance() {
        if (sInstance == null) sInstance = new SWechat();
        return sInstance;
    }

    private SWechat() {
    }

    /** For tests only: whether WeChat is there and whether it pays. */
    public static void setAnswersForTest(boolean available, boolean pays) {
        getInstance().mAvailable = available;
        getInstance().mPays = pays;
    }

    public boolean available() {
        return mAvailable;
    }

    public void startPay(String sku, SActivityBase activity, SPaySdkBase.EventHandler event) {
        answer(event);
    }

    public void launchPayUi(SActivityBase activity, SPaySdkBase.EventHandler event) {
        answer(event);
    }

    private void answer(SPaySdkBase.EventHandler event) {
        if (event == null) return;
        if (mAvailable && mPays) event.onDone();
        else event.onError(ERR_NOT_PAID, "not paid");
    }

    public void logout() {
    }
}
