package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A short notice over a screen (an error, a result). It stays hidden until show(); with mode
 * MODE_TIMED it hides itself after the given time.
 */
public class STipTextView extends AppCompatTextView {
    public static final int MODE_TIMED = 1;

    /**
     * One instance, so removeCallbacks can find a pending hide.
     */
    private final Runnable mHide = () -> setVisibility(View.GONE);

    public STipTextView(Context context) {
        this(context, null);
    }

    public STipTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public STipTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(View.GONE);
    }

    public void show(int mode, int durationMs) {
        // A repeated show drops the earlier timer and gets the full duration.
        removeCallbacks(mHide);
        setVisibility(View.VISIBLE);
        bringToFront();
        // Other modes, or a duration of 0 or less, stay until release.
        if (mode == MODE_TIMED && durationMs > 0) postDelayed(mHide, durationMs);
    }

    /**
     * Hides the notice and drops a pending hide; called when the screen pauses.
     */
    public void release() {
        removeCallbacks(mHide);
        setVisibility(View.GONE);
    }
}
