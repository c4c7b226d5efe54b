package com.velsadex.slib.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button that hides by sliding past the start or end edge of its parent and shows by
 * sliding back to its place.
 */
public class SImageButton extends AppCompatTextView implements SSidePanelInterface {
    private static final int ANIM_DURATION = 200;

    private ObjectAnimator mAnim;

    public SImageButton(Context context) {
        this(context, null);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public void show() {
        slideTo(0);
    }

    /**
     * START and END follow the layout direction; the button moves just far enough to leave its
     * parent. Before the first layout its place is unknown, so it only becomes invisible.
     */
    @Override
    public void hide(HideDirection direction) {
        View parent = (View) getParent();
        if (parent == null || getWidth() <= 0) {
            setVisibility(View.INVISIBLE);
            return;
        }
        // In a right-to-left layout START is the right side.
        boolean toLeft = (direction == HideDirection.START) != (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        // A button at left 20, right 80 in a 400 px parent slides to -80 or to 380, just outside
        // either edge.
        slideTo(toLeft ? -getRight() : parent.getWidth() - getLeft());
    }

    private void slideTo(float x) {
        // The new animation starts from the current translation, so a reversal mid-slide does not
        // jump.
        if (mAnim != null && mAnim.isRunning())
            mAnim.cancel();
        // Undoes the INVISIBLE set by a hide before the first layout.
        setVisibility(View.VISIBLE);
        mAnim = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), x);
        mAnim.setDuration(ANIM_DURATION);
        mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnim.start();
    }
}
