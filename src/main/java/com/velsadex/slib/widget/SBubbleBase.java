package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A bubble placed in a screen's layout (over the content, at the top left of a FrameLayout) that
 * opens next to an anchor view. A subclass names its body layout, the body size and the side: type
 * TYPE_BELOW opens under the anchor, TYPE_ABOVE over it. The body is inflated at the first show.
 */
public abstract class SBubbleBase extends FrameLayout {
    public static final int TYPE_BELOW = 0;
    public static final int TYPE_ABOVE = 1;

    private boolean mInflated = false;

    public static class BodyParams {
        public int width;
        public int height;

        public BodyParams() {
        }
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stays hidden until show.
        setVisibility(View.GONE);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setVisibility(View.GONE);
    }

    public abstract int getType();

    public abstract int getItemLayout();

    public abstract BodyParams getBodyParams();

    /** Called before the bubble shows, with the body inflated. */
    public abstract void goingToShow();

    /** Called before the bubble hides. */
    public abstract void goingToHide();

    /**
     * Opens the bubble at the anchor's left edge, under or over it, moved by the offsets (px).
     */
    public void show(View anchor, float offsetDX, float offsetDY) {
        // The parent's window location is needed to place the bubble, so without a View parent
        // show does nothing.
        if (anchor == null || !(getParent() instanceof View)) return;
        if (!mInflated) {
            // Inflated only once; later shows reuse the same body.
            LayoutInflater.from(getContext()).inflate(getItemLayout(), this, true);
            mInflated = true;
        }
        BodyParams body = getBodyParams();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (body != null && lp != null) {
            lp.width = body.width;
            lp.height = body.height;
            // Requests a new layout, so getHeight still holds the old size until it runs.
            setLayoutParams(lp);
        }

        int[] anchorAt = new int[2];
        int[] parentAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        ((View) getParent()).getLocationInWindow(parentAt);
        float x = anchorAt[0] - parentAt[0] + offsetDX;
        float y = anchorAt[1] - parentAt[1] + offsetDY;
        // For that reason TYPE_ABOVE uses the body height. Anchor at y 300 with a 120 px body puts
        // the bubble at y 180.
        if (getType() == TYPE_ABOVE) y -= (body != null ? body.height : getHeight());
        else y += anchor.getHeight();
        setX(x);
        setY(y);

        goingToShow();
        setVisibility(View.VISIBLE);
        // Puts the bubble over its siblings.
        bringToFront();
    }

    public void hide() {
        // Hiding a hidden bubble does not call goingToHide.
        if (!isShowing()) return;
        goingToHide();
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
