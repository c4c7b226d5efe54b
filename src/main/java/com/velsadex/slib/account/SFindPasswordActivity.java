/*
 * Runs a two-stage password reset screen. The first stage checks an email address and requests a
 * verification code. After a successful request and a 2-second pause, the email field becomes a
 * read-only label and the code, password and repeat fields appear. One button drives both stages:
 * findPassword picks getVcode or findPass from mVcodeGot, and clicks are ignored while mUiDelaying
 * is set. Both success paths post the shared mRunnableUiDelay, which either advances to the second
 * stage or, once that stage has succeeded, finishes the activity.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SFindPasswordActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SFindPasswordActivity";
    private static final boolean DEBUG = false;
    private static void log(String text) { if (DEBUG) Log.d(TAG, text); }

    /**
     * Key under which startActivityForResult stores the prefilled email and parseIntentExtra reads
     * it back.
     */
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    private SHandler mHandler;
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * mVcodeGot marks the second stage and is set true only by mRunnableUiDelay. mUiDelaying
     * blocks button clicks from a successful request until the delayed runnable handles it.
     */
    private boolean mVcodeGot, mUiDelaying;

    /**
     * Resets both flags and stops on an invalid email. It then sends the request and opens the
     * waiting window; both callbacks close it. On error the button text goes back to the "get
     * code" label so the user can retry.
     */
    private void getVcode() {
        mVcodeGot = false;
        mUiDelaying = false;
        EditText emailEdt = findViewById(R.id.slib_fpwd_ste_email);
        String email = emailEdt.getText().toString();
        if (!SText.validEmailAddr(email)) {
            emailEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
        findPassTv.setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();

                TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
                findPassTv.setText(getString(R.string.slib_login_get_vcode));

                // A result of 0 means the error code has no specific message, so the generic "get
                // code failed" string is shown instead.
                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Sets mUiDelaying so further clicks are ignored until the runnable runs. It then posts
     * mRunnableUiDelay to run 2000 ms later.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
        findPassTv.setText(getString(R.string.slib_login_get_vcode_done));
        // Removes any earlier pending post before making a new handler, so the runnable cannot
        // fire twice and skip straight from the first stage to finish().
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Reads the email from the read-only label that mRunnableUiDelay filled, so it is the address
     * the code went to. It checks code, password and repeat in that order; the first failure
     * focuses that field and returns without a request.
     */
    private void findPass() {
        TextView emailTv = findViewById(R.id.slib_fpwd_tv_email);
        String email = emailTv.getText().toString();

        EditText vcodeEdt = findViewById(R.id.slib_fpwd_ste_vcode);
        String vcode = vcodeEdt.getText().toString();
        if (vcode.isEmpty()) {
            vcodeEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        EditText passwordEdt = findViewById(R.id.slib_fpwd_ste_password);
        String password = passwordEdt.getText().toString();
        if (password.isEmpty()) {
            passwordEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        EditText repeatEdt = findViewById(R.id.slib_fpwd_ste_repeat);
        String repeat = repeatEdt.getText().toString();
        // The repeat must be non-empty and exactly equal to the password.
        if (repeat.isEmpty() || !repeat.equals(password)) {
            repeatEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        // Only the MD5 digest is sent. If hashing throws, the repeat field gets focus and the
        // password-empty message is shown.
        String md5Passwd;
        try {
            md5Passwd = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e);
            repeatEdt.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
        findPassTv.setText(getString(R.string.slib_login_modifying_passwd));
        SLoginApi.setPassword(this, email, md5Passwd, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String resp) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                mWaitingWindow.close();

                TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
                findPassTv.setText(getString(R.string.slib_login_modify_passwd));

                int errMsgRes = SLoginApi.getErrorMsgRes(err);
                if (errMsgRes == 0)
                    errMsgRes = R.string.slib_login_modifying_fail;

                SLoginApi.showError(SFindPasswordActivity.this, mTipView, errMsgRes, err + ":" + msg);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Same delay sequence as getVcodeDone. Because mVcodeGot is already true here, the delayed
     * runnable finishes the activity instead of changing the layout.
     */
    private void findPassDone() {
        mUiDelaying = true;

        TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
        findPassTv.setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Button dispatch: the second stage submits the new password, otherwise a verification code is
     * requested.
     */
    private void findPassword() {
        if (mVcodeGot)
            findPass();
        else
            getVcode();
    }

    /**
     * On its first run it copies the typed email into the label, switches to the second stage and
     * calls update(). It then clears mUiDelaying and focuses the code field. On a later run
     * mVcodeGot is already true, so it just closes the screen.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
                return;
            }
            mVcodeGot = true;

            EditText emailEdt = findViewById(R.id.slib_fpwd_ste_email);
            String email = emailEdt.getText().toString();

            TextView emailTv = findViewById(R.id.slib_fpwd_tv_email);
            emailTv.setText(email);
            update();

            mUiDelaying = false;
            EditText vcodeEdt = findViewById(R.id.slib_fpwd_ste_vcode);
            vcodeEdt.requestFocus();
        }
    };

    /**
     * With no extras the email field is left as it is; a bundle without the key puts an empty
     * string in the field.
     */
    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        String email = bundle.getString(EXTRA_EMAIL, "");
        EditText emailEdt = findViewById(R.id.slib_fpwd_ste_email);
        emailEdt.setText(email);
    }

    /**
     * A null caller is ignored. The caller's overload is given null, so no result callback is
     * registered.
     */
    public static void startActivityForResult(SActivityBase activity, String email) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SFindPasswordActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        activity.startActivityForResult(intent, null);
    }

    /**
     * Sets every field's visibility and the button label from mVcodeGot alone. This lets it be
     * rerun at any time, such as on resume, without losing the stage.
     */
    private void update() {
        String txt;
        if (mVcodeGot) {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.VISIBLE);
            txt = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_fpwd_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_fpwd_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_fpwd_lay_repeat).setVisibility(View.GONE);
            txt = getString(R.string.slib_login_get_vcode);
        }
        TextView findPassTv = findViewById(R.id.slib_fpwd_stb_find_pass);
        findPassTv.setText(txt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_fpwd_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_find_pass);
        mVcodeGot = false;

        ViewGroup layFrame = findViewById(R.id.slib_fpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);

        mTipView = findViewById(R.id.slib_fpwd_stv_err);

        parseIntentExtra();
        findViewById(R.id.slib_fpwd_sib_back).setOnClickListener(v -> finish());

        // Clicks during the 2-second delay are dropped, so a second request cannot start before
        // the runnable switches stage or finishes.
        findViewById(R.id.slib_fpwd_stb_find_pass).setOnClickListener(view -> {
            if (!mUiDelaying)
                findPassword();
        });

        // The result defaults to RESULT_CODE_CANCEL, and this class sets no other result.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Re-applies the stage layout on every resume so visible fields match mVcodeGot.
        update();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public void onPause() {
        // The waiting window is closed when the screen pauses, so a request callback arriving
        // later closes it a second time.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public void onDestroy() {
        // Drops a pending mRunnableUiDelay so it cannot touch views or call finish() after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
