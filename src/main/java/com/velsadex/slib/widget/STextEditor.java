package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.velsadex.slib.activity.SActivityBase;

/**
 * A text field that can take the focus and open the soft keyboard for itself.
 */
public class STextEditor extends AppCompatEditText {
    public STextEditor(Context context) {
        super(context);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Focuses the field, puts the cursor at the end of its text and shows the keyboard; before the
     * window has the focus the keyboard is asked for once the field is attached.
     */
    public void open(SActivityBase activity) {
        requestFocus();
        if (getText() != null)
            setSelection(getText().length());
        // Posted so the request runs after the focus change and pending layout.
        post(() -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The service may be unavailable, then no keyboard is asked for.
            if (imm != null)
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        });
    }
}
