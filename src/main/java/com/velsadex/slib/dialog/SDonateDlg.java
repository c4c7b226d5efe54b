/*
 * Shows a donation dialog with two buttons, each starting a payment for its own SKU through the
 * shared pay() helper. A successful payment sets mPaid through the onPaid runnable and then closes
 * the dialog. A failed payment shows the note and leaves the dialog open. However the dialog
 * closes, onDismiss hands mPaid to the caller's callback, and clears the callback so it hears at
 * most once.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SShopItem;

/**
 * "Buy me a coffee": two donation items paid through SPayController. It is offered only while
 * payment is available; the callback hears once whether a donation was paid.
 */
public class SDonateDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDonateDlg";

    public interface Callback {
        void onDone(boolean success);
    }

    private Callback mCallback;
    private boolean mPaid = false;

    static private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public static boolean available() {
        return SPayController.getInstance().available();
    }

    /**
     * When payment is unavailable, the callback hears false at once and no dialog is created.
     * Otherwise the callback is attached to the new instance in onShowDialog, once that instance
     * is shown.
     */
    public static void showDialog(SActivityBase activity, Callback callback) {
        if (!available()) {
            if (callback != null) callback.onDone(false);
            return;
        }
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SDonateDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SDonateDlg) dialog).mCallback = callback;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_donate;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        dialog.findViewById(R.id.slib_dlg_dnt_tv_close).setOnClickListener(v -> dismiss());
        // Each button passes its own SKU, so the two donation items differ only in what
        // SPayController is asked to charge.
        dialog.findViewById(R.id.slib_dlg_dnt_tv_coffee).setOnClickListener(v -> donate(dialog, SShopItem.SKU_DONATION_A));
        dialog.findViewById(R.id.slib_dlg_dnt_tv_big_coffee).setOnClickListener(v -> donate(dialog, SShopItem.SKU_DONATION_B));
    }

    private void donate(Dialog dialog, String sku) {
        // onPaid is what marks this instance as paid; without it, onDismiss would report false
        // even after a successful payment.
        pay(this, dialog, sku, R.id.slib_dlg_dnt_tv_note, () -> mPaid = true);
    }

    /**
     * Pays for one item through SPayController (also for SBuyMemberDlg). When it is paid, onPaid
     * runs and the dialog closes; otherwise the note view says so and the dialog stays, so the
     * user can try again or close it.
     */
    static void pay(SDialogBase dlg, Dialog dialog, String sku, int noteId, Runnable onPaid) {
        FragmentActivity activity = dlg.getActivity();
        // A dialog not attached to an SActivityBase, including one whose getActivity() returns
        // null, starts no payment and leaves the note untouched.
        if (!(activity instanceof SActivityBase)) return;
        SShopItem item = new SShopItem();
        // The item is reset before the SKU is set, so only the SKU differs from an empty item.
        item.clear();
        item.sku = sku;
        TextView tvNote = dialog.findViewById(noteId);
        // Hiding the note first removes the message from an earlier failed attempt while the new
        // payment is pending.
        tvNote.setVisibility(View.GONE);
        SPayController.getInstance().pay((SActivityBase) activity, item, new SPaySdkBase.EventHandler() {
            @Override
            public void onDone() {
                // onPaid runs before dismiss(), so a flag it sets is already true when the dismiss
                // path reads it, as onDismiss does with mPaid.
                onPaid.run();
                dlg.dismiss();
            }

            @Override
            public void onError(int err, String msg) {
                log("not paid " + err + " " + msg);
                tvNote.setText(R.string.slib_pay_not_done);
                tvNote.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        // The callback is taken and cleared before it is called, so a second onDismiss on the same
        // instance reports nothing. An instance with no callback reports nothing at all.
        Callback callback = mCallback;
        mCallback = null;
        if (callback != null) callback.onDone(mPaid);
    }
}
