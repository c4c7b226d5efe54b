/*
 * Shows a two-choice gender dialog. showDialog hands the current value and the callback to the new
 * instance, and setupViews marks the item whose code equals that value. Tapping an item closes the
 * dialog and passes its code (1 or 2) to the callback; Cancel closes it with no call.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Picks the user's gender: 1 male, 2 female. The current one is marked; a pick closes the dialog
 * and reports it.
 */
public class SGenderSelDlg extends SDialogBase {
    private static final String TAG = "SGenderSelDlg";

    public interface Callback {
        void onSelected(int gender);
    }

    private int mGender;
    private Callback mCallback;

    public static void showDialog(SActivityBase activity, int gender, Callback callback) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SGenderSelDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SGenderSelDlg) dialog).mGender = gender;
                ((SGenderSelDlg) dialog).mCallback = callback;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_gender_sel;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // A dialog the system re-creates has lost its callback and closes.
        if (mCallback == null) {
            dismissAllowingStateLoss();
            return;
        }
        // The codes 1 and 2 here are the values reported to onSelected. A current value other than
        // 1 or 2, such as 0 for unset, marks neither item.
        setupItem(dialog, R.id.slib_dlg_gsl_stb_male, 1);
        setupItem(dialog, R.id.slib_dlg_gsl_stb_female, 2);
        dialog.findViewById(R.id.slib_dlg_gsl_stb_cancel).setOnClickListener(v -> dismiss());
    }

    private void setupItem(Dialog dialog, int id, int gender) {
        TextView tv = dialog.findViewById(id);
        // The marked item gets the major text colour and is set selected, and the other gets the
        // minor colour. For example, with mGender 2 only the female item is highlighted.
        tv.setTextColor(ContextCompat.getColor(tv.getContext(),
                gender == mGender ? R.color.colorLoginTextMajor : R.color.colorLoginTextMinor));
        tv.setSelected(gender == mGender);
        tv.setOnClickListener(v -> {
            // Dismissing does not clear mCallback, so it can still be called afterwards; the null
            // check in setupViews guarantees it is set here.
            dismiss();
            mCallback.onSelected(gender);
        });
    }
}
