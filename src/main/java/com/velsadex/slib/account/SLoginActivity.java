/*
 * The email and password are checked on the device first. The password is then sent as an MD5
 * digest through SLoginApi.login under a waiting window. On success the params string goes back to
 * the caller; on failure a message shows in the tip view. startActivityForResult wraps the launch
 * so that a caller receives only the params, through its SLogin handler, and only on
 * RESULT_CODE_OK. The register and find-password buttons open other account screens, and
 * registration's result fills the email field here.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

/**
 * Log in with email and password (groups/login). On success the result is 1 with the account's
 * params in EXTRA_PARAMS, which startActivityForResult hands to the SLogin handler. Links to
 * register (a registered email comes back filled in) and to finding the password.
 */
public class SLoginActivity extends SActivityBase implements SAdController.SNoAds {
    /**
     * Carries the params string from a successful login; startActivityForResult reads it back for
     * the handler.
     */
    public static final String EXTRA_PARAMS = "EXTRA_PARAMS";
    /**
     * Package-level key: SRegisterActivity puts the registered email under it, and register() here
     * reads it.
     */
    static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    public static void startActivityForResult(SActivityBase activity, SLogin.EventHandler handler) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SLoginActivity.class);
        // Any other result, including the CANCEL set in onCreate, reaches no handler; a result
        // without an intent gives the handler null.
        activity.startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_OK && handler != null)
                handler.onLoggedIn(data == null ? null : data.getStringExtra(EXTRA_PARAMS));
        });
    }

    private void login() {
        EditText emailEdt = findViewById(R.id.slib_login_ste_email);
        // Trimmed before the check and the request, so spaces around the address are dropped.
        String email = emailEdt.getText().toString().trim();
        if (!SText.validEmailAddr(email)) {
            emailEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        EditText passwordEdt = findViewById(R.id.slib_login_ste_password);
        // Not trimmed, so spaces count as part of the password; only a fully empty field is
        // refused.
        String password = passwordEdt.getText().toString();
        if (password.isEmpty()) {
            passwordEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:");
            return;
        }

        // Only the MD5 digest of the password is passed on to SLoginApi.
        SLoginApi.login(this, email, SEncryption.md5(password), new SLoginApi.EventHandler() {
            @Override
            public void onDone(String params) {
                mWaitingWindow.close();
                Intent data = new Intent();
                data.putExtra(EXTRA_PARAMS, params);
                setResult(RESULT_CODE_OK, data);
                finish();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();
                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_login_fail;
                SLoginApi.showError(SLoginActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void register() {
        Intent intent = new Intent(this, SRegisterActivity.class);
        // Only an OK result that carries data fills in the email and moves focus to the password,
        // ready to log in with the new account.
        startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_OK && data != null) {
                ((EditText) findViewById(R.id.slib_login_ste_email)).setText(data.getStringExtra(EXTRA_EMAIL));
                findViewById(R.id.slib_login_ste_password).requestFocus();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_login_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_login);

        ViewGroup layFrame = findViewById(R.id.slib_login_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);

        findViewById(R.id.slib_login_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_login_stb_login).setOnClickListener(v -> login());
        findViewById(R.id.slib_login_stb_register).setOnClickListener(v -> register());
        findViewById(R.id.slib_login_stb_find_pass).setOnClickListener(v -> {
            EditText emailEdt = findViewById(R.id.slib_login_ste_email);
            // Hands the current email field, trimmed, to the find-password screen; no check runs
            // here, so it may be empty or not an address.
            SFindPasswordActivity.startActivityForResult(this, emailEdt.getText().toString().trim());
        });

        // The default result, so leaving by back counts as cancelled until a successful login()
        // sets OK.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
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
