/*
 * Two steps run from one button and the mVcodeGot flag. The first press asks SLoginApi for a
 * verify code for the stored account's email. Once that succeeds, update() shows the code field
 * and relabels the button, so the next press calls cancel(). Each request opens a waiting window,
 * which both of its callbacks close, and a failure shows a message in the tip view. The account is
 * loaded in onCreate, and the screen closes at once if none is stored.
 */
package com.velsadex.slib.account;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * Cancels the account: a verify code goes to the account's email, and the code confirms the
 * cancellation (users/cancellation), which also clears the stored user. The result is then
 * RESULT_CODE_CONFIRMED (9).
 */
public class SCancellationActivity extends SActivityBase implements SAdController.SNoAds {
    /**
     * The stored account, loaded in onCreate; its email is shown on screen and used both for the
     * code request and for the cancellation.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private boolean mVcodeGot;

    /**
     * On success the flag flips, so the button's next press cancels instead, and focus moves to
     * the code field that update() has just made visible.
     */
    private void getVcode() {
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                mWaitingWindow.close();
                mVcodeGot = true;
                update();
                findViewById(R.id.slib_canc_ste_vcode).requestFocus();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                // A 0 from getErrorMsgRes means there is no message for that error code, so the
                // generic text for a failed code request is used; the code and the server message
                // go along as detail.
                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SCancellationActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        // Opened once the request has been handed off; both callbacks close it, whatever the
        // outcome.
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * An empty code, after trimming spaces, is refused with focus on the field before any request
     * is sent.
     */
    private void cancel() {
        EditText vcodeEdt = findViewById(R.id.slib_canc_ste_vcode);
        String vcode = vcodeEdt.getText().toString().trim();
        if (vcode.isEmpty()) {
            vcodeEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:");
            return;
        }

        SLoginApi.cancellation(this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                mWaitingWindow.close();
                // Only this path sets a result; going back sets none, and a failed attempt stays
                // on the screen.
                setResult(RESULT_CODE_CONFIRMED);
                finish();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_cancellation_fail;
                SLoginApi.showError(SCancellationActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Redraws from mVcodeGot: before a code is sent, only the email and a get-code button show;
     * afterwards the code row appears and the button reads as cancellation.
     */
    private void update() {
        ((TextView) findViewById(R.id.slib_canc_tv_email)).setText(mUserAcc.email);
        findViewById(R.id.slib_canc_lay_vcode).setVisibility(mVcodeGot ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.slib_canc_stb_cancel)).setText(
                getString(mVcodeGot ? R.string.slib_cancellation : R.string.slib_login_get_vcode));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_canc_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_cancellation);

        mUserAcc.load();
        // With no stored account there is nothing to cancel, so the screen finishes before any
        // view is wired.
        if (mUserAcc.isEmpty()) {
            finish();
            return;
        }

        ViewGroup layFrame = findViewById(R.id.slib_canc_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_canc_stv_err);

        findViewById(R.id.slib_canc_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_canc_stb_cancel).setOnClickListener(v -> {
            if (mVcodeGot)
                cancel();
            else
                getVcode();
        });

        // Every fresh start begins at the get-code step.
        mVcodeGot = false;
        update();
    }

    @Override
    public void onPause() {
        // The null checks cover a pause after onCreate returned early with no account, when
        // neither view was assigned.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
