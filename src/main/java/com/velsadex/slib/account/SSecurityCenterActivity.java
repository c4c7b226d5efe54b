/*
 * Shows the signed-in user's current email and opens the screens that change the email, password
 * or phone, or that cancel the account. onCreate wires each row to its screen, and onResume
 * re-reads SUsrAcc.current() and refreshes the email, so a change saved on another screen shows on
 * return. Both methods close the screen when nobody is signed in. A confirmed cancellation is
 * passed up as this screen's own result before it closes.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.business.SAdController;

/**
 * The account's security settings: email, password, phone and cancelling the account. When the
 * account is cancelled the result is RESULT_CODE_CONFIRMED (9), so the account screens close.
 */
public class SSecurityCenterActivity extends SActivityBase implements SAdController.SNoAds {
    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        // A null host starts nothing, and the callback is never called.
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SSecurityCenterActivity.class);
        activity.startActivityForResult(intent, callback);
    }

    private void cancellation() {
        Intent intent = new Intent(this, SCancellationActivity.class);
        // Only a confirmed cancellation is passed on; any other result, such as backing out,
        // leaves this screen open.
        startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_CONFIRMED) {
                setResult(RESULT_CODE_CONFIRMED);
                finish();
            }
        });
    }

    private void update() {
        // current() reloads the record whenever it has been written since it was last loaded, so
        // the email shown is the last one saved.
        SUsrAcc ui = SUsrAcc.current();
        TextView tvEmail = findViewById(R.id.slib_secc_tv_email);
        // noEmail treats null and "" alike, and both show the "not set" text.
        tvEmail.setText(ui.noEmail() ? getString(R.string.slib_not_set) : ui.email);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_secc_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_security_center);

        // The check comes after setContentView, and the return keeps the listeners below from
        // being attached for an empty user.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_secc_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_secc_lay_email).setOnClickListener(v ->
                SModifyEmailActivity.startActivityForResult(this));
        findViewById(R.id.slib_secc_lay_password).setOnClickListener(v ->
                SFindPasswordActivity.startActivityForResult(this, SUsrAcc.current().email));
        findViewById(R.id.slib_secc_lay_phone).setOnClickListener(v ->
                startActivity(new Intent(this, SModifyPhoneActivity.class)));
        findViewById(R.id.slib_secc_lay_cancellation).setOnClickListener(v -> cancellation());
    }

    @Override
    public void onResume() {
        super.onResume();
        // An account cleared meanwhile (signature expired) leaves nothing to secure.
        if (SUsrAcc.current().isEmpty()) {
            finish();
            return;
        }
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
