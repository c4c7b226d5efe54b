/*
 * Offers membership to the user. On Join, it closes itself and opens SBuyMemberDlg on the same
 * activity, forwarding a successful purchase to the caller's onJoined runnable. Nothing is shown,
 * and onJoined never runs, when payment is unavailable; closing the offer or a failed purchase
 * skips it too.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;

/**
 * Membership offer for a user who is not a member: joining opens the purchase (SBuyMemberDlg).
 * It opens only while payment is available; onJoined runs once a membership was paid.
 */
public class SJoinMemberDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SJoinMemberDlg";

    private Runnable mOnJoined;

    public static void showDialog(SActivityBase activity, Runnable onJoined) {
        if (!SPayController.getInstance().available()) return;
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SJoinMemberDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SJoinMemberDlg) dialog).mOnJoined = onJoined;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_join_member;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        dialog.findViewById(R.id.slib_dlg_jmb_tv_close).setOnClickListener(v -> dismiss());
        dialog.findViewById(R.id.slib_dlg_jmb_tv_join).setOnClickListener(v -> join());
    }

    private void join() {
        FragmentActivity activity = getActivity();
        // The activity and runnable are read into locals before dismiss(), so the purchase dialog
        // and its result handler keep them after this dialog is gone.
        final Runnable onJoined = mOnJoined;
        dismiss();
        if (!(activity instanceof SActivityBase)) return;
        SBuyMemberDlg.showDialog((SActivityBase) activity, null, result -> {
            // A null onJoined is allowed; the purchase result is then dropped.
            if (result && onJoined != null) onJoined.run();
        });
    }
}
