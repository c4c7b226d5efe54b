/*
 * Two steps, switched by mVcodeGot. getVcode() checks the typed address and asks SLoginApi for a
 * code. Only on success does it store the address in mEmail and call update(), which swaps the
 * email field for a fixed label and shows the code and password rows. register() then checks those
 * fields and registers mEmail, not whatever the hidden field holds, so the address cannot change
 * after the code is sent. Each request runs under a waiting window that both callbacks close, and
 * errors go to the tip view.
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
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * Register an account by email: first a verify code is sent to the address (verifyCodes/get),
 * then the code and the password twice register it (groups/register). The result is 1 with the
 * email in EXTRA_EMAIL.
 */
public class SRegisterActivity extends SActivityBase implements SAdController.SNoAds {
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private boolean mVcodeGot;
    /**
     * Set only when a code request succeeds; it is the address that gets registered and returned
     * to the caller.
     */
    private String mEmail;

    private void getVcode() {
        EditText emailEdt = findViewById(R.id.slib_reg_ste_email);
        String email = emailEdt.getText().toString().trim();
        if (!SText.validEmailAddr(email)) {
            emailEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        // Passes false, whereas the screens for a signed-in account's email pass true.
        SLoginApi.getVcode(this, email, false, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                mWaitingWindow.close();
                // The captured address is kept only on success, so a failed request leaves the
                // screen on the first step with mEmail unchanged.
                mEmail = email;
                mVcodeGot = true;
                update();
                findViewById(R.id.slib_reg_ste_vcode).requestFocus();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                // 200004: the address already has an account.
                int errMsgRes = err == 200004 ? R.string.slib_err_200004_email : SLoginApi.getErrorMsgRes(err);
                // 0 means there is no message for that error code, so the generic text for a
                // failed code request is used.
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SRegisterActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void register() {
        EditText vcodeEdt = findViewById(R.id.slib_reg_ste_vcode);
        String vcode = vcodeEdt.getText().toString().trim();
        if (vcode.isEmpty()) {
            vcodeEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:");
            return;
        }

        EditText passwordEdt = findViewById(R.id.slib_reg_ste_password);
        // Untrimmed, as in SLoginActivity, so the same typed password gives the same digest at
        // login.
        String password = passwordEdt.getText().toString();
        if (password.isEmpty()) {
            passwordEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:");
            return;
        }

        EditText repeatEdt = findViewById(R.id.slib_reg_ste_repeat);
        // Exact comparison with the untrimmed first entry, so a trailing space in only one field
        // fails the check.
        if (!repeatEdt.getText().toString().equals(password)) {
            repeatEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:");
            return;
        }

        // Registers the stored mEmail with the MD5 of the password, the same digest that login
        // sends.
        SLoginApi.register(this, mEmail, SEncryption.md5(password), vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                mWaitingWindow.close();
                Intent data = new Intent();
                // Uses SLoginActivity's key, which its register() reads to fill in the login
                // email.
                data.putExtra(SLoginActivity.EXTRA_EMAIL, mEmail);
                setResult(RESULT_CODE_OK, data);
                finish();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_register_fail;
                SLoginApi.showError(SRegisterActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void update() {
        // After the code is sent, the edit field hides and a label shows the stored mEmail
        // instead, so the address is fixed.
        findViewById(R.id.slib_reg_ste_email).setVisibility(mVcodeGot ? View.GONE : View.VISIBLE);
        TextView emailTv = findViewById(R.id.slib_reg_tv_email);
        emailTv.setVisibility(mVcodeGot ? View.VISIBLE : View.GONE);
        emailTv.setText(mEmail);
        // The code, password and repeat rows share one visibility and appear together after the
        // code is sent.
        int rows = mVcodeGot ? View.VISIBLE : View.GONE;
        findViewById(R.id.slib_reg_lay_vcode).setVisibility(rows);
        findViewById(R.id.slib_reg_lay_password).setVisibility(rows);
        findViewById(R.id.slib_reg_lay_repeat).setVisibility(rows);
        ((TextView) findViewById(R.id.slib_reg_stb_register)).setText(
                getString(mVcodeGot ? R.string.slib_register : R.string.slib_login_get_vcode));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_reg_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_register);

        ViewGroup layFrame = findViewById(R.id.slib_reg_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_reg_stv_err);

        findViewById(R.id.slib_reg_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_reg_stb_register).setOnClickListener(v -> {
            if (mVcodeGot)
                register();
            else
                getVcode();
        });

        mVcodeGot = false;
        update();
        // Set to CANCEL by default; only a completed registration replaces it with OK and the
        // email.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
        // Closes a waiting window still open when the user leaves mid-request.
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
