package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A text view with a few one-call setters: bold, side drawables, a size that shrinks to fit.
 */
public class STextView extends AppCompatTextView {
    public STextView(Context context) {
        this(context, null);
    }

    public STextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBold(boolean bold) {
        // Built from the current typeface so the family stays; NORMAL also drops italic.
        setTypeface(Typeface.create(getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * Shows the text at maxSizeSp, shrinking it down to minSizeSp where it does not fit.
     */
    public void setText(String text, float maxSizeSp, float minSizeSp) {
        // Sizes are rounded to whole sp in 1 sp steps: 13.6 becomes 14. Set before the text, so
        // the new text is fitted.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                Math.round(minSizeSp), Math.round(maxSizeSp), 1, TypedValue.COMPLEX_UNIT_SP);
        super.setText(text);
    }

    /**
     * Drawables left and right of the text; 0 shows none.
     */
    public void setDrawables(int leftResId, int rightResId) {
        // Start and end positions, so the two swap sides in a right-to-left layout.
        setCompoundDrawablesRelativeWithIntrinsicBounds(leftResId, 0, rightResId, 0);
    }

    public static void setUnderline(TextView tv, boolean underline) {
        if (tv == null) return;
        int flags = tv.getPaintFlags();
        // Only the underline bit changes; other paint flags stay.
        tv.setPaintFlags(underline ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
    }
}
