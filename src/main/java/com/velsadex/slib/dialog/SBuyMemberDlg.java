/*
 * Shows the membership items as rows to pick from, pays for the picked one, and reports the
 * outcome to the caller when the dialog closes. When payment is unavailable, the callback hears
 * false and no dialog opens. Otherwise onShowDialog hands the new dialog its callback and first
 * sku before it is shown. setupViews builds and paints the rows, taps change the sku held in mSku,
 * and the pay area passes that sku to SDonateDlg.pay with a step that marks the purchase paid;
 * onDismiss reports that mark.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;

/**
 * Membership purchase: annual, monthly or week item, paid through SPayController. It opens only
 * while payment is available; the callback hears once whether the membership was paid.
 */
public class SBuyMemberDlg extends SDialogBase {
    private static final String TAG = "SBuyMemberDlg";

    public interface Callback {
        void onResult(boolean result);
    }

    /**
     * SKUS and ROW_IDS are parallel arrays: row i names and selects SKUS[i], so both must keep the
     * same length and order.
     */
    private static final String[] SKUS = {
            SShopItem.SKU_ANNUAL_MEMBER, SShopItem.SKU_MONTHLY_MEMBER, SShopItem.SKU_WEEK_MEMBER
    };
    private static final int[] ROW_IDS = {
            R.id.slib_dlg_bmb_tv_annual, R.id.slib_dlg_bmb_tv_monthly, R.id.slib_dlg_bmb_tv_week
    };

    private Callback mCallback;
    private String mSku = SShopItem.SKU_ANNUAL_MEMBER;
    private boolean mPaid = false;

    /**
     * shopItem, when given, is the item selected first; otherwise the annual one.
     */
    public static void showDialog(SActivityBase activity, SShopItem shopItem, Callback callback) {
        if (!SPayController.getInstance().available()) {
            if (callback != null) callback.onResult(false);
            return;
        }
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SBuyMemberDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SBuyMemberDlg d = (SBuyMemberDlg) dialog;
                d.mCallback = callback;
                // A sku outside SKUS highlights no row, but it is still the one pay sends until
                // the user taps a row.
                if (shopItem != null && shopItem.sku != null) d.mSku = shopItem.sku;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_buy_member;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        dialog.findViewById(R.id.slib_dlg_bmb_tv_close).setOnClickListener(v -> dismiss());
        for (int i = 0; i < SKUS.length; i++) {
            final String sku = SKUS[i];
            // A blank item carrying only this sku is used just to look up the row's display name.
            SShopItem item = new SShopItem();
            item.clear();
            item.sku = sku;
            TextView tv = dialog.findViewById(ROW_IDS[i]);
            tv.setText(item.getNameString(dialog.getContext()));
            tv.setOnClickListener(v -> {
                mSku = sku;
                // Every row is repainted, so the old selection loses its highlight.
                updateRows(dialog);
            });
        }
        ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_bmb_iv_pay_logo);
        ivLogo.setImageResource(SPayController.getInstance().payLogoRes());
        dialog.findViewById(R.id.slib_dlg_bmb_lay_pay).setOnClickListener(v -> pay(dialog));
        updateRows(dialog);
    }

    private void updateRows(Dialog dialog) {
        int colorSel = ContextCompat.getColor(dialog.getContext(), R.color.slib_colorPayItemSel);
        int color = ContextCompat.getColor(dialog.getContext(), R.color.slib_colorPayItem);
        for (int i = 0; i < SKUS.length; i++) {
            TextView tv = dialog.findViewById(ROW_IDS[i]);
            boolean selected = SKUS[i].equals(mSku);
            tv.setSelected(selected);
            tv.setTextColor(selected ? colorSel : color);
        }
    }

    private void pay(Dialog dialog) {
        // The step given here only sets mPaid; the result reaches the caller later, from
        // onDismiss.
        SDonateDlg.pay(this, dialog, mSku, R.id.slib_dlg_bmb_tv_note, () -> mPaid = true);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        Callback callback = mCallback;
        // Clearing the callback first makes a second dismiss report nothing, so the caller hears
        // at most once.
        mCallback = null;
        if (callback != null) callback.onResult(mPaid);
    }
}
