/*
 * A screen for binding or changing the account's email, run as a small state machine over
 * mModifyingEmail, mEmailVerified and mVcodeGot. update() maps these flags to one of three pages:
 * page0 shows the current address, page1 verifies the current address with a code, and page2 takes
 * a new address and its code. The single action button calls bindEmail, which uses the flags to
 * pick getVcode, verifyEmail or modifyEmail. On success, each request sets mUiDelaying, shows a
 * "done" label and posts mRunnableUiDelay after 2 s. That runnable advances the flags one step and
 * redraws, and clicks are ignored while mUiDelaying is set. The screen closes at once unless the
 * loaded account has a positive id and a non-empty token.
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
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyEmailActivity extends SActivityBase implements SAdController.SNoAds {
    private static final boolean DEBUG = false;
    private static final String TAG = "SModifyEmailActivity";

    private final SUserAcc mUserAcc = new SUserAcc();
    private boolean mModifyingEmail;
    private boolean mEmailVerified;
    private boolean mVcodeGot;
    private SHandler mHandler;
    private boolean mUiDelaying;
    private String mNewEmail;
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_meml_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_modify_email);

        mUserAcc.load();
        updateInfo();

        // With no email on file, both flags start true, so the flow skips verification and opens
        // directly on the new-address page (page2).
        mModifyingEmail = (mUserAcc.email == null  || mUserAcc.email.isEmpty());
        mEmailVerified = mModifyingEmail;
        mVcodeGot = false;

        ViewGroup rootView = findViewById(R.id.slib_meml_lay_frame);
        mWaitingWindow = new SWaitingWindow(rootView, 1);

        mTipView = findViewById(R.id.slib_meml_stv_err);

        // These checks run after the layout is set and the refresh request is started, so the
        // activity can finish with that request still pending.
        if (mUserAcc.id <= 0 || mUserAcc.token == null
                || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_meml_sib_back).setOnClickListener(v -> finish());
        // A click during the 2 s delay after a successful request does nothing.
        findViewById(R.id.slib_meml_stb_modify_email).setOnClickListener(v -> {
            if (!mUiDelaying)
                bindEmail();
        });

        // The cancel code is the default result. Nothing shown in this class sets any other
        // result.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable stops a delayed update() or finish() from running on a
        // destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Closing the waiting window here keeps it from outliving the paused screen.
        if (mWaitingWindow != null)
            mWaitingWindow.close();

        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Redraws from the current flags each time the screen returns to the front.
        update();
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    private void updateInfo() {
        // Refreshes the account through SLoginApi and then recomputes both flags from the
        // refreshed email, using the same rule as onCreate. mVcodeGot is left unchanged.
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String status) {
                mModifyingEmail = (mUserAcc.email == null  || mUserAcc.email.isEmpty());
                mEmailVerified = (mUserAcc.email == null  || mUserAcc.email.isEmpty());
                update();
            }

            // Refresh errors are ignored, so the screen keeps the values loaded locally.
            @Override
            public void onError(int error, String status) {
            }
        });
    }

    /**
     * Dispatches one button press by state. Page2 either requests a code for the new address or
     * submits it. Page1 either requests a code for the current address or verifies it. Page0 only
     * advances to the next page.
     */
    private void bindEmail() {
        if (mModifyingEmail) {
            if (mEmailVerified) {
                if (mVcodeGot)
                    modifyEmail();
                else
                    getVcode(null, false);
            } else {
                if (mVcodeGot)
                    verifyEmail();
                else
                    getVcode(mUserAcc.email, true);
            }
        } else {
            // Leaving page0 goes through the same runnable after 20 ms. mUiDelaying is not set on
            // this path, and the runnable clears it anyway.
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableUiDelay, 20);
        }
    }

    /**
     * Advances the flow one step after a success; each step is written as (modifying, verified,
     * vcodeGot). From (true, true, true), after the new email is saved, the screen finishes.
     * (true, true, false) becomes (true, true, true) and shows the new-code field. (true, false,
     * true) becomes (true, true, false) and moves to page2. (true, false, false) becomes (true,
     * false, true) and shows the verification-code field. When not yet modifying, only
     * mModifyingEmail is set to true.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mModifyingEmail) {
                if (mEmailVerified) {
                    if (mVcodeGot) {
                        finish();
                    } else {
                        mVcodeGot = true;
                        update();
                        mUiDelaying = false;
                    }
                } else {
                    if (mVcodeGot) {
                        mEmailVerified = true;
                        mVcodeGot = false;
                    } else {
                        mVcodeGot = true;
                    }
                    update();
                    mUiDelaying = false;
                }
            } else {
                mModifyingEmail = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    private void getVcode(String email, boolean verify) {
        // A null email means a code is requested for the new address typed on page2. A non-null
        // email sends the code to the current address, with verify set to true.
        boolean toBindEmail = (email == null);
        if (toBindEmail) {
            EditText new_email = findViewById(R.id.slib_meml_ste_new_email);
            email = new_email.getText().toString();
            // An empty new address only moves the focus to that field; no request is sent.
            if (email.isEmpty()) {
                new_email.requestFocus();
                return;
            }
        }

        // The flag is cleared before the request, so a failed request leaves the page in its "get
        // code" state.
        mVcodeGot = false;
        mUiDelaying = false;
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, email, verify, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String status) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String status) {
                mWaitingWindow.close();
                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                        setText(getString(R.string.slib_login_get_vcode));
                // Error 200004 gets an email-specific message only when binding a new address.
                // Otherwise SLoginApi maps the error, and a result of 0 falls back to the generic
                // failure text.
                int hintId = toBindEmail && error == 200004 ?
                        R.string.slib_err_200004_email : SLoginApi.getErrorMsgRes(error);
                if (hintId == 0)
                    hintId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, hintId, error + ":" + status);
            }
        });

        // The waiting window opens after the request is started, and both callbacks close it.
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void getVcodeDone() {
        mUiDelaying = true;

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                setText(getString(R.string.slib_login_get_vcode_done));

        // Any transition already queued is dropped, so only one runnable is pending at a time. The
        // 2000 ms delay leaves the "done" label visible before the page changes.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Checks the code sent to the current address, read from the page1 code field. An empty code
     * moves the focus to the field and shows an error without sending a request.
     */
    private void verifyEmail() {
        EditText vcode_et = findViewById(R.id.slib_meml_ste_vcode);
        String vcode_str = vcode_et.getText().toString();
        if (vcode_str.isEmpty()) {
            vcode_et.requestFocus();
            SLoginApi.showError(SModifyEmailActivity.this, mTipView,
                    R.string.slib_login_vcode_empty, "vcode:" + vcode_str);
            return;
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                setText(getString(R.string.slib_login_verifying_email));

        SLoginApi.verifyEmail(this, mUserAcc, vcode_str, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String status) {
                verifyEmailDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String status) {
                mWaitingWindow.close();

                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                        setText(getString(R.string.slib_login_verify_email));
                int hintId = SLoginApi.getErrorMsgRes(error);
                if (hintId == 0)
                    hintId = R.string.slib_login_verify_email_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView,
                        hintId, error + ":" + status);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Once verified, the runnable sets mEmailVerified and clears mVcodeGot, so the new-address
     * page starts without a code field.
     */
    private void verifyEmailDone() {
        mUiDelaying = true;

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                setText(getString(R.string.slib_login_verify_email_done));

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Reads the new address and its code again from the page2 fields, and stores the address in
     * mNewEmail so it can be saved on success. An empty field moves the focus to it and stops
     * there.
     */
    private void modifyEmail() {
        EditText new_email = findViewById(R.id.slib_meml_ste_new_email);
        mNewEmail = new_email.getText().toString();
        if (mNewEmail.isEmpty()) {
            new_email.requestFocus();
            return;
        }
        EditText vcode = findViewById(R.id.slib_meml_ste_new_vcode);
        String vcode_str = vcode.getText().toString();
        if (vcode_str.isEmpty()) {
            vcode.requestFocus();
            SLoginApi.showError(SModifyEmailActivity.this, mTipView,
                    R.string.slib_login_vcode_empty, "vcode:" + vcode_str);
            return;
        }

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                setText(getString(R.string.slib_login_binding_email));

        SLoginApi.modifyEmail(this, mUserAcc, mNewEmail, vcode_str, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String status) {
                modifyEmailDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String status) {
                mWaitingWindow.close();

                ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                        setText(getString(R.string.slib_login_modify_bind_email));

                int hintId = SLoginApi.getErrorMsgRes(error);
                if (hintId == 0)
                    hintId = R.string.slib_login_bind_email_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView,
                        hintId, error + ":" + status);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    private void modifyEmailDone() {
        mUiDelaying = true;

        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).
                setText(getString(R.string.slib_login_bind_email_done));

        // The local account is changed and saved only after the server reports success. The
        // runnable then sees all three flags true and finishes.
        mUserAcc.email = mNewEmail;
        mUserAcc.save();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Exactly one of the three pages is made visible, and the shared button's label is set to
     * match the next action.
     */
    private void update() {
        String btn_hint;
        if (mModifyingEmail) {
            if (mEmailVerified) {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.VISIBLE);

                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.VISIBLE);
                    btn_hint = getString(R.string.slib_login_modify_bind_email);
                } else {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.GONE);
                    btn_hint = getString(R.string.slib_login_get_vcode);
                    EditText new_email = findViewById(R.id.slib_meml_ste_new_email);
                    new_email.requestFocus();
                }
            } else {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);

                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.VISIBLE);
                    btn_hint = getString(R.string.slib_login_verify_email);
                } else {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.GONE);
                    btn_hint = getString(R.string.slib_login_get_vcode);
                }

                TextView tv_email = findViewById(R.id.slib_meml_tv_email);
                tv_email.setText(mUserAcc.email);
            }
        } else {
            findViewById(R.id.slib_meml_lay_page0).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
            findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);

            btn_hint = getString(R.string.slib_login_modify_bind_email);

            TextView cur_email = findViewById(R.id.slib_meml_tv_cur_email);
            cur_email.setText(mUserAcc.email);
        }
        ((TextView) findViewById(R.id.slib_meml_stb_modify_email)).setText(btn_hint);
    }

    /**
     * A null caller is ignored.
     */
    public static void startActivityForResult(SActivityBase startingActivity) {
        if (startingActivity == null)
            return;
        Intent intent = new Intent(startingActivity, SModifyEmailActivity.class);
        // No result callback is passed.
        startingActivity.startActivityForResult(intent, null);
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
