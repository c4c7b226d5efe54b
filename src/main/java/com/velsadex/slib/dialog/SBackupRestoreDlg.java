/*
 * Shows a dialog listing backup, restore, an optional picture-migration entry and the last backup
 * code, and reports the tapped row to the caller before dismissing. showDialog creates the
 * instance through SDialogBase and, in onShowDialog, stores the notice flag, the migration flag
 * and the callback on it. setupViews reads those fields to set the image switcher and the notice
 * panel, then builds the option list. The switcher keeps the notice panel in step with its side
 * afterwards.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.list.SOptionMenuListView;
import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public class SBackupRestoreDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SBackupRestoreDlg";

    /**
     * Receives the position of the chosen row; the dialog dismisses itself right after.
     */
    public interface OptionCallback {
        void onOptionClick(int position);
    }

    /**
     * Written by the setters from showDialog's listener and read when setupViews builds the views.
     */
    private boolean mShowNotice;
    private boolean mHasMigration;
    private OptionCallback mOptionCallback;

    static private void log(String msg) {
    }

    private void setHasMigration(boolean hasMigration) {
        mHasMigration = hasMigration;
    }

    private void setOptionCallback(@NonNull OptionCallback optionCallback) {
        mOptionCallback = optionCallback;
    }
    private void setShowNotice(boolean showNotice) {
        mShowNotice = showNotice;
    }

    private void setupItemList(@NonNull Dialog dialog) {
        if (dialog == null) return;
        int editTextColor = ContextCompat.getColor(dialog.getContext(), R.color.colorBkrOptionText);

        // With migration and a saved code the rows are backup, restore, migrate and code; without
        // migration the code row becomes third.
        List<String> itemNames = new ArrayList<>();
        itemNames.add(dialog.getContext().getString(R.string.slib_backup));
        itemNames.add(dialog.getContext().getString(R.string.slib_restore));
        if (mHasMigration) {
            itemNames.add(dialog.getContext().getString(R.string.slib_migrate_pictures));
        }
        String currentCode = SConfigsBase.getLastBackupCode();
        // The code row appears only when a backup code is stored, as the label, a space, then the
        // code.
        if (!currentCode.isEmpty()) {
            itemNames.add(dialog.getContext().getString(R.string.slib_backup_code) + " " + currentCode);
        }

        List<SOptionMenuListView.ItemData> listData = new ArrayList<>();
        for(String title : itemNames) {
            SOptionMenuListView.ItemData i = new SOptionMenuListView.ItemData();
            i.title = 0;
            i.cont = title;
            i.fontSizeDp = 14;
            i.fontColor = editTextColor;
            i.lineSizeDp = 0.5F;
            i.lineMarginDp = 15;
            i.centerText = true;
            // Every row gets the same styling; only the text differs.
            listData.add(i);
        }

        SOptionMenuListView slv = dialog.findViewById(R.id.slib_dlg_bkr_slv_list);
        slv.setData(listData);
        // The first value the list passes is forwarded as the position, and the dialog closes
        // whether or not a callback is set.
        slv.setItemClickCallback((viewId, data) -> {
            if (mOptionCallback != null) mOptionCallback.onOptionClick(viewId);
            dismiss();
        });
    }

    static public void showDialog(@NonNull SActivityBase activity, boolean showNotice, boolean hasMigration,
                                  @NonNull OptionCallback optionCallback) {
        // The listener supplies the tag and a new instance, and copies the three arguments onto
        // the dialog when onShowDialog is called.
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public void onShowDialog(SDialogBase dialog) {
                SBackupRestoreDlg d = (SBackupRestoreDlg)dialog;
                d.setShowNotice(showNotice);
                d.setHasMigration(hasMigration);
                d.setOptionCallback(optionCallback);
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SBackupRestoreDlg newInstance() {
                return new SBackupRestoreDlg();
            }
        });
    }

    private void showNotice(@NonNull Dialog dialog, boolean show) {
        View lay = dialog.findViewById(R.id.slib_dlg_bkr_lay_notice);
        if (show) {
            lay.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the panel's space in the layout, unlike INVISIBLE.
            lay.setVisibility(View.GONE);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_backup_restore;
    }

    @Override
    public void setupViews(@NonNull Dialog dialog) {
        SImageSwitcher s = dialog.findViewById(R.id.slib_dlg_bkr_iv_notice);
        // After a side change the notice shows only when the listener's flag is false.
        s.setOnSideChangedListener(b -> showNotice(dialog, !b));
        if (mShowNotice) {
            s.setToSideB();
        } else {
            s.setToSideA();
        }
        // The panel is set directly as well, so it matches mShowNotice whether or not the side
        // setters fire the listener.
        showNotice(dialog, mShowNotice);

        // The list is built last, after the notice state is settled, and reads mHasMigration set
        // through showDialog.
        setupItemList(dialog);
    }
}
