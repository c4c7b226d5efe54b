/*
 * Shows a number wheel for the range held in Info. setupViews names every value through the
 * listener, or uses its decimal text when there is no listener. It places the wheel on Info.value
 * clamped into the range and refreshes the message line on every scroll. OK closes the dialog and
 * calls onValueChanged only when the chosen value differs from Info.value; Cancel closes with no
 * call.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Picks a whole number in [minValue, maxValue]. The listener names each value and may add a
 * message under the picker; confirming a value other than the start value reports it.
 */
public class SNumberPickerDlg extends SDialogBase {
    private static final String TAG = "SNumberPickerDlg";
    private static final boolean DEBUG = false;

    public interface OnEventListener {
        void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal);
        String getDisplayValue(int value);
        /**
         * Null shows no message.
         */
        String getMessage(int value);
    }

    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    private Info mInfo;

    public static void showDialog(SActivityBase activity, Info info) {
        // A reversed range is refused here, so the names array built in setupViews always has at
        // least one entry; min 3 to max 3 gives a one-value wheel.
        if (info == null || info.maxValue < info.minValue) return;
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SNumberPickerDlg) dialog).mInfo = info;
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // A dialog the system re-creates has lost its info and closes.
        if (mInfo == null) {
            dismissAllowingStateLoss();
            return;
        }
        TextView tvTitle = dialog.findViewById(R.id.slib_dlg_npk_tv_title);
        tvTitle.setText(mInfo.title);

        NumberPicker picker = dialog.findViewById(R.id.slib_dlg_npk_np_value);
        // Blocking descendant focus keeps the wheel's text field from taking typed input, so
        // values change by scrolling only.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Without wrapping, scrolling stops at the ends instead of jumping from maxValue to
        // minValue.
        picker.setWrapSelectorWheel(false);
        // One name per value, indexed by value minus minValue. For example, with min 1 and max 3,
        // names[0], names[1] and names[2] hold the names of 1, 2 and 3.
        String[] names = new String[mInfo.maxValue - mInfo.minValue + 1];
        for (int i = 0; i < names.length; i++) {
            int v = mInfo.minValue + i;
            names[i] = mInfo.listener == null ? "" + v : mInfo.listener.getDisplayValue(v);
        }
        // Clearing the old names before changing the range keeps a previous array from being
        // checked against the new bounds.
        picker.setDisplayedValues(null);
        picker.setMinValue(mInfo.minValue);
        picker.setMaxValue(mInfo.maxValue);
        picker.setDisplayedValues(names);
        // An Info.value outside the range is clamped for display; a range of 0 to 10 with value 12
        // starts the wheel at 10.
        picker.setValue(Math.max(mInfo.minValue, Math.min(mInfo.maxValue, mInfo.value)));
        // The message is set once for the start value, since the change listener only fires on
        // later scrolls.
        updateMessage(dialog, picker.getValue());
        picker.setOnValueChangedListener((p, oldVal, newVal) -> updateMessage(dialog, newVal));

        dialog.findViewById(R.id.slib_dlg_npk_stb_ok).setOnClickListener(v -> {
            int newVal = picker.getValue();
            int oldVal = mInfo.value;
            dismiss();
            // The listener is called after dismiss() and receives this dialog, so it must not
            // expect the dialog to still be showing.
            if (newVal != oldVal && mInfo.listener != null) mInfo.listener.onValueChanged(this, oldVal, newVal);
        });
        dialog.findViewById(R.id.slib_dlg_npk_stb_cancel).setOnClickListener(v -> dismiss());
    }

    private void updateMessage(Dialog dialog, int value) {
        TextView tvMsg = dialog.findViewById(R.id.slib_dlg_npk_tv_msg);
        String msg = mInfo.listener == null ? null : mInfo.listener.getMessage(value);
        // A null message hides the line, so no empty gap is left under the picker.
        tvMsg.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        tvMsg.setText(msg);
    }
}
