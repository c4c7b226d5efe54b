package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.velsadex.slib.R;

/**
 * A two-sided switch: side A is the "off" picture and side B the "on" picture. A click flips it
 * and tells the listener, with true when it has landed on side A. setToSideA and setToSideB only
 * show a side and tell no one, so a listener may re-sync the switch from stored state.
 */
public class SImageSwitcher extends AppCompatImageView {
    public interface OnSideChangedListener {
        void onSideChanged(boolean isSideA);
    }

    /**
     * Starts on side A, off.
     */
    private boolean mSideA = true;
    private OnSideChangedListener mListener;
    private final boolean mOwnDescription;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A description from the layout names the switch; otherwise its side is its description.
        mOwnDescription = getContentDescription() != null;
        setClickable(true);
        // Sets the first picture and descriptions.
        show();
    }

    @Override
    public boolean performClick() {
        // A disabled switch neither flips nor tells the listener or click listeners.
        if (!isEnabled()) return false;
        mSideA = !mSideA;
        // Flipped before the listener runs, so it sees the new side and may set it back.
        show();
        if (mListener != null) mListener.onSideChanged(mSideA);
        // Any OnClickListener runs after the side listener.
        return super.performClick();
    }

    public void setOnSideChangedListener(OnSideChangedListener l) {
        mListener = l;
    }

    public void setToSideA() {
        mSideA = true;
        show();
    }

    public void setToSideB() {
        mSideA = false;
        show();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled switch is dimmed and ignores clicks.
        setAlpha(enabled ? 1f : 0.4f);
    }

    private void show() {
        setImageResource(mSideA ? R.drawable.slib_img_switch_a : R.drawable.slib_img_switch_b);
        // Side A reads as off and side B as on, both as state and, without a layout description,
        // as description.
        String state = getContext().getString(mSideA ? R.string.slib_switch_off : R.string.slib_switch_on);
        ViewCompat.setStateDescription(this, state);
        if (!mOwnDescription) setContentDescription(state);
    }
}
