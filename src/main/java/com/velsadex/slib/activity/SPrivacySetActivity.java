/*
 * Shows privacy settings with a switch for recommended ads, brought in line with the account's VIP
 * status and SAdController's options each time the screen resumes. Flipping the switch stores the
 * choice in both SConfigsBase and SAdController, and turning it on asks for ad permissions again.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SImageSwitcher;

public class SPrivacySetActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = "SPrivacySetActivity";

    private static void log(String msg) {}

    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SPrivacySetActivity.class), null);
        }
    }

    /**
     * The switch shows off for VIP accounts or when ads are off, and is disabled with a note when
     * the option is forced off or the account is VIP; the forced-off note wins when both apply.
     */
    private void update() {
        boolean isVip = SUsrAcc.current().isVip();
        SImageSwitcher sis = findViewById(R.id.slib_psa_sis_rec_ads);
        if (isVip || !SAdController.getInstance().isRecommendedAdsOn()) {
            sis.setToSideA();
        } else {
            sis.setToSideB();
        }
        TextView tvNote = findViewById(R.id.slib_psa_tv_rec_ads_note);
        boolean enabled;
        int noteResId;
        if (SAdController.getInstance().forceRecommendedAdsOptionOff()) {
            enabled = false;
            noteResId = R.string.recommended_ads_off_pmt_note;
        } else if (isVip) {
            enabled = false;
            noteResId = R.string.recommended_ads_off_vip_note;
        } else {
            enabled = true;
            noteResId = 0;
        }
        // A zero resource id means no note, so the note view is removed from the layout.
        if (noteResId == 0) {
            tvNote.setVisibility(View.GONE);
        } else {
            tvNote.setText(getString(noteResId));
            tvNote.setVisibility(View.VISIBLE);
        }
        sis.setEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_psa_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_privacy_settings, R.id.slib_psa_main_view);

        findViewById(R.id.slib_psa_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        SImageSwitcher sisRecAds = findViewById(R.id.slib_psa_sis_rec_ads);
        sisRecAds.setOnSideChangedListener(isSideA -> {
            boolean on = !isSideA;
            SConfigsBase.setRecommendedAdsOn(on);
            SAdController.getInstance().setRecommendedAdsOn(on);
            // The asked flag is cleared before askPermission runs, so turning the option on marks
            // permissions as not yet asked.
            if (!isSideA) {
                SConfigsBase.setAdsPermissionsAsked(false);
                SAdController.getInstance().askPermission(this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume so changes made elsewhere, such as VIP status, show when
        // returning to this screen.
        update();
    }
}
