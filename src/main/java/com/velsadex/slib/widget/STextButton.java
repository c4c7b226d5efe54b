/*
 * Text view made clickable and focusable at construction, so it takes taps and keyboard focus as a
 * button does; the shorter constructors chain to the three-argument one with the platform text
 * view style.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text that acts as a button.
 */
public class STextButton extends AppCompatTextView {
    public STextButton(Context context) {
        this(context, null);
    }

    public STextButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STextButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
    }
}
