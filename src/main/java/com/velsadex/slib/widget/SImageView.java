/*
 * Shows a picture either normally or in grey by setting or clearing a zero-saturation color filter
 * on the image.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that can show its picture in grey (e.g. a badge not yet earned).
 */
public class SImageView extends AppCompatImageView {
    public SImageView(Context context) {
        this(context, null);
    }

    public SImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGrayscaleMode(boolean grayscale) {
        if (grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns each pixel into its grey level.
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            // This clears any color filter on the view, including one set by other code.
            clearColorFilter();
        }
    }
}
