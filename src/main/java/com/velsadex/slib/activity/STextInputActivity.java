/*
 * Edits a single text and is reached from two entry points, one for an SActivityBase and one for
 * an SDialogBase, both of which pack the same extras through intent(). onCreate reads the extras,
 * applies the length limit, fills the field with the start text, puts the cursor at the end and
 * raises the keyboard. Back sets the cancel result. OK goes through confirm, which refuses an
 * empty text only when allowEmpty is false and otherwise returns the typed text untrimmed.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;

/**
 * Edits one text of at most maxLen characters. Confirming returns result 1 with the text in
 * EXTRA_TEXT_INPUT_RESULT; back returns 2.
 */
public class STextInputActivity extends SActivityBase {
    private static final String TAG = "STextInputActivity";
    private static final boolean DEBUG = false;

    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LEN = "EXTRA_MAX_LEN";
    private static final String EXTRA_ALLOW_EMPTY = "EXTRA_ALLOW_EMPTY";

    /**
     * The default is true, so an intent without the extra allows an empty text.
     */
    private boolean mAllowEmpty = true;

    /**
     * With allowEmpty false an empty text cannot be confirmed.
     */
    public static void startActivityForResult(SActivityBase activity, String title, String text, String hint,
                                              int maxLen, boolean allowEmpty, SResultCallback callback) {
        // A null host starts nothing, and the callback is never called.
        if (activity == null) return;
        activity.startActivityForResult(intent(activity, title, text, hint, maxLen, allowEmpty), callback);
    }

    /**
     * The parent is an SActivityBase or an SDialogBase; any other object starts nothing.
     */
    public static void startActivityForResult(Object parent, String title, String text, String hint,
                                              int maxLen, SResultCallback callback) {
        // This form always passes allowEmpty as true, so an empty text can be confirmed.
        if (parent instanceof SActivityBase) {
            startActivityForResult((SActivityBase) parent, title, text, hint, maxLen, true, callback);
        } else if (parent instanceof SDialogBase) {
            SDialogBase dialog = (SDialogBase) parent;
            // A dialog without a context starts nothing, and its callback never runs.
            if (dialog.getContext() == null) return;
            dialog.startActivityForResult(intent(dialog.getContext(), title, text, hint, maxLen, true), callback);
        }
    }

    private static Intent intent(Context context, String title, String text, String hint, int maxLen, boolean allowEmpty) {
        Intent intent = new Intent(context, STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_HINT, hint);
        // A maxLen of 0 or less means no limit, because onCreate installs the filter only when
        // maxLen is above 0.
        intent.putExtra(EXTRA_MAX_LEN, maxLen);
        intent.putExtra(EXTRA_ALLOW_EMPTY, allowEmpty);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_tia_lay_password_protect;
        adjustResize = true;
        // STATE_VISIBLE opens the keyboard on entry, and ADJUST_RESIZE shrinks the window to make
        // room for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.slib_activity_text_input, R.id.slib_tia_main_view);

        Intent intent = getIntent();
        mAllowEmpty = intent.getBooleanExtra(EXTRA_ALLOW_EMPTY, true);
        // A missing extra reads as 0, which means no limit.
        int maxLen = intent.getIntExtra(EXTRA_MAX_LEN, 0);

        ((TextView) findViewById(R.id.slib_tia_tv_title)).setText(intent.getStringExtra(EXTRA_TITLE));
        EditText etText = findViewById(R.id.slib_tia_et_text);
        // Set before the text, so a longer start text is cut to the limit.
        if (maxLen > 0) etText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        etText.setHint(intent.getStringExtra(EXTRA_HINT));
        String text = intent.getStringExtra(EXTRA_TEXT);
        // A null start text becomes "", so the field is never given null.
        etText.setText(text == null ? "" : text);
        // The cursor goes after the text, which the filter has already cut to at most maxLen.
        etText.setSelection(etText.getText().length());
        etText.requestFocus();

        findViewById(R.id.slib_tia_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });
        // The text is read at the moment of the tap, not when the listener is set.
        findViewById(R.id.slib_tia_stb_ok).setOnClickListener(v -> confirm(etText.getText().toString()));
    }

    private void confirm(String text) {
        // trim is used only for this check: with allowEmpty false, "  " is refused and the screen
        // stays open, while with allowEmpty true, "  " is returned as typed.
        if (!mAllowEmpty && text.trim().isEmpty()) return;
        Intent data = new Intent();
        data.putExtra(EXTRA_TEXT_INPUT_RESULT, text);
        setResult(RESULT_CODE_OK, data);
        finish();
    }
}
