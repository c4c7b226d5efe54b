package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;

/**
 * A dialog built from one layout: layoutResId names it and setupViews binds it. showDialog creates
 * the instance through the listener, lets the caller hand it its data, then shows it.
 */
public abstract class SDialogBase extends DialogFragment {
    private static final String TAG = "SDialogBase";
    private static final boolean DEBUG = false;

    public static final int WINDOW_AT_CENTER = 0;
    public static final int WINDOW_AT_BOTTOM = 1;

    public interface OnShowDialogListener {
        SDialogBase newInstance();
        String tag();
        void onShowDialog(SDialogBase dialog);
    }

    public static void showDialog(SActivityBase activity, OnShowDialogListener listener) {
        // Returns without showing anything when the activity or listener is missing, or the
        // activity is finishing or destroyed; no callback hears of it.
        if (activity == null || listener == null || activity.isFinishing() || activity.isDestroyed()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        // After onSaveInstanceState a fragment can no longer be added.
        if (fm.isStateSaved()) return;
        SDialogBase dialog = listener.newInstance();
        if (dialog == null) return;
        // The data goes into plain fields before show. The system re-creates a dialog without it,
        // which is why subclasses close when their callback is null.
        listener.onShowDialog(dialog);
        dialog.show(fm, listener.tag());
    }

    protected abstract int layoutResId();

    protected abstract void setupViews(Dialog dialog);

    /**
     * Called when the dialog closes, however it closes.
     */
    public void onDismiss(SDialogBase dialog) {}

    /**
     * Where the window sits: WINDOW_AT_CENTER or WINDOW_AT_BOTTOM.
     */
    public int windowAt() {
        return WINDOW_AT_CENTER;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Runs on every creation, including re-creation, so setupViews binds the views again each
        // time.
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId());
        Window window = dialog.getWindow();
        if (window != null) {
            // The layout draws its own background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width; the height comes from the layout.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(windowAt() == WINDOW_AT_BOTTOM ? Gravity.BOTTOM : Gravity.CENTER);
        }
        setupViews(dialog);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hands the framework dismissal to the subclass hook, so it fires for buttons, the back
        // key and outside touches alike.
        onDismiss(this);
    }

    /**
     * Starts the activity through the host activity, which delivers the result to cb.
     */
    public void startActivityForResult(Intent intent, SResultCallback cb) {
        FragmentActivity activity = getActivity();
        // Under any other host nothing is started and cb never runs.
        if (activity instanceof SActivityBase) ((SActivityBase) activity).startActivityForResult(intent, cb);
    }
}
