/*
 * Decides on each call whether to offer the rating dialog by comparing the days of use kept by
 * SConfigsBase with the day count of the last offer, which it keeps in its own private preferences
 * file. When an offer is due, it records the current count and shows the dialog. Its score button
 * opens the store page and marks the app scored, after which check returns at once.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SNet;

/**
 * Asks the user to rate the app in the store. It is offered once the app has been used on
 * ASK_INTERVAL_DAYS days, then again every ASK_INTERVAL_DAYS days of use, until the user has
 * rated it.
 */
public class SAskScoringDlg extends SDialogBase {
    private static final String TAG = "SAskScoringDlg";
    private static final boolean DEBUG = false;

    private static final int ASK_INTERVAL_DAYS = 5;
    private static final String PREFS_NAME = "slib_scoring";
    private static final String KEY_ASKED_AT_DAYS = "asked_at_days";

    public static void check(SActivityBase activity) {
        if (activity == null || SConfigsBase.isAlreadyScored()) return;
        int usedDays = SConfigsBase.getUsedDays();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored the base is 0, so the first offer comes on day 5; storing 5 then
        // moves the next offer to day 10.
        if (usedDays < prefs.getInt(KEY_ASKED_AT_DAYS, 0) + ASK_INTERVAL_DAYS) return;
        // The count is stored before showDialog, which can still return without showing anything,
        // so a skipped offer also waits five more days.
        prefs.edit().putInt(KEY_ASKED_AT_DAYS, usedDays).apply();
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SAskScoringDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_ask_scoring;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        dialog.findViewById(R.id.slib_dlg_asd_stb_score).setOnClickListener(v -> {
            SNet.visitMarketDetail(getContext());
            SConfigsBase.setAlreadyScored(true);
            dismiss();
        });
        dialog.findViewById(R.id.slib_dlg_asd_stb_later).setOnClickListener(v -> dismiss());
    }
}
