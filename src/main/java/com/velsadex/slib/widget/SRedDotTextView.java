/*
 * Text view that can show a red circle at its end side, drawn as a compound drawable 4dp away from
 * the text; the three-argument setText also sets the size in dp and the colour from a resource.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

/**
 * A text with a red dot after it when there is something new behind it.
 */
public class SRedDotTextView extends AppCompatTextView {
    /**
     * Diameter of the dot in dp, converted to pixels each time a dot is built.
     */
    private static final int DOT_SIZE_DP = 8;

    public SRedDotTextView(Context context) {
        this(context, null);
    }

    public SRedDotTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SRedDotTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCompoundDrawablePadding(SScreen.dp2Px(4));
    }

    /**
     * The size unit is dp, not sp, so the text does not follow the user's font scale; colorResId
     * must name a colour resource.
     */
    public void setText(String text, int sizeDp, int colorResId) {
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setRedDot(boolean show) {
        GradientDrawable dot = null;
        if (show) {
            dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            int size = SScreen.dp2Px(DOT_SIZE_DP);
            dot.setSize(size, size);
        }
        // A null drawable removes any dot shown before; the relative end slot puts the dot right
        // of the text in left-to-right layouts and left of it in right-to-left ones.
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dot, null);
    }
}
