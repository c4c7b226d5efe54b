package com.velsadex.slib.account;

import android.os.Bundle;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;

/**
 * The phone entry of the security center. The account server has no phone calls, so the screen
 * only says that a phone number cannot be bound.
 */
public class SModifyPhoneActivity extends SActivityBase implements SAdController.SNoAds {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back is the only control; this screen sets no result.
        passwordProtectLayResId = R.id.slib_mpho_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_modify_phone);

        findViewById(R.id.slib_mpho_sib_back).setOnClickListener(v -> finish());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set in onPause so the slide-out applies whenever the screen leaves.
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
