/*
 * Three states, held in mVcodeGot and mVerified, set the single button's label and action: get a
 * code, verify it, then done. getVcode() and verify() each send one SLoginApi request under a
 * waiting window that their callbacks close. On success each sets the next flag and calls
 * update(), which shows or hides the code row and the password row. The email is taken from the
 * signed-in user once, in onCreate. The stored lock password is read from SConfigsBase only when
 * update() runs after verification.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * "Forgot the app-lock password" from the password screen: a verify code goes to the signed-in
 * account's email, and once the server confirms the code (products/cmd, whose answer must carry
 * the digest SLoginApi.productCmd checks) the stored lock password is shown. It skips the resume
 * checks, so coming back from the mail app does not ask for the lock password again.
 */
public class SFindLocalPwdActivity extends SActivityBase implements SIgnoreResumeCheck, SAdController.SNoAds {
    /**
     * Command name passed to SLoginApi.productCmd for this request.
     */
    private static final String CMD_FIND_LOCAL_PASSWORD = "find_local_password";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private String mEmail;
    private boolean mVcodeGot;
    private boolean mVerified;

    /**
     * Launched with no result handler, since the screen only shows the password and returns
     * nothing to the caller.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SFindLocalPwdActivity.class);
        activity.startActivityForResult(intent, null);
    }

    private void getVcode() {
        SLoginApi.getVcode(this, mEmail, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                mWaitingWindow.close();
                mVcodeGot = true;
                update();
                findViewById(R.id.slib_flpw_ste_vcode).requestFocus();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void verify() {
        EditText vcodeEdt = findViewById(R.id.slib_flpw_ste_vcode);
        String vcode = vcodeEdt.getText().toString().trim();
        if (vcode.isEmpty()) {
            vcodeEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:");
            return;
        }

        // A new 16-character random string goes with each verify request, together with the email,
        // the code and the command.
        SLoginApi.productCmd(this, mEmail, vcode, CMD_FIND_LOCAL_PASSWORD, SText.getRandomString(16),
                new SLoginApi.EventHandler() {
                    @Override
                    public void onDone(String resp) {
                        mWaitingWindow.close();
                        // The flag is set only after the server confirms, and only then does
                        // update() read the stored password.
                        mVerified = true;
                        update();
                    }

                    @Override
                    public void onError(int err, String msg) {
                        mWaitingWindow.close();
                        int errMsgRes = SLoginApi.getErrorMsgRes(err);
                        if (errMsgRes == 0)
                            errMsgRes = R.string.slib_login_verify_email_fail;
                        SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, errMsgRes, err + ":" + msg);
                    }
                });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void update() {
        ((TextView) findViewById(R.id.slib_flpw_tv_email)).setText(mEmail);
        // The code row hides again once the code is verified, so the screen ends with just the
        // email and the password.
        findViewById(R.id.slib_flpw_lay_vcode).setVisibility(mVcodeGot && !mVerified ? View.VISIBLE : View.GONE);

        TextView tvPassword = findViewById(R.id.slib_flpw_tv_password);
        findViewById(R.id.slib_flpw_lay_password).setVisibility(mVerified ? View.VISIBLE : View.GONE);
        // Before verification the text is set to empty, so the password is put into the view only
        // after the check.
        tvPassword.setText(mVerified ? SConfigsBase.getPassword() : "");

        // The label follows the same order as the click handler: verified first, then code
        // received, then the first step.
        int btnRes;
        if (mVerified)
            btnRes = R.string.slib_done;
        else if (mVcodeGot)
            btnRes = R.string.slib_login_verify_email;
        else
            btnRes = R.string.slib_login_get_vcode;
        ((TextView) findViewById(R.id.slib_flpw_stb_ok)).setText(getString(btnRes));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_flpw_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_find_local_pwd);

        // The code can only go to the email of a signed-in account.
        SUsrAcc ui = SUsrAcc.current();
        if (ui.isEmpty() || ui.noEmail()) {
            finish();
            return;
        }
        // Kept for the whole screen, so both requests use the address read here even if the
        // account changes meanwhile.
        mEmail = ui.email;

        ViewGroup layFrame = findViewById(R.id.slib_flpw_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_flpw_stv_err);

        findViewById(R.id.slib_flpw_sib_back).setOnClickListener(v -> finish());
        // Verified is tested first: after verification mVcodeGot is still true, yet the button
        // only closes the screen.
        findViewById(R.id.slib_flpw_stb_ok).setOnClickListener(v -> {
            if (mVerified)
                finish();
            else if (mVcodeGot)
                verify();
            else
                getVcode();
        });

        // Both flags start false, so each fresh start begins at the get-code step with the
        // password hidden.
        mVcodeGot = false;
        mVerified = false;
        update();
    }

    @Override
    public void onPause() {
        // The null checks cover a pause after onCreate finished early without a signed-in email,
        // when these views were never assigned.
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
