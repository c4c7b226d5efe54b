/*
 * Paints a white rectangle with a soft shadow at the target's spot, converting the target's window
 * position into this view's coordinates at each draw. setTarget attaches one shared layout
 * listener to the target, so any move or resize of the target redraws the shadow. release detaches
 * that listener, and setTarget calls it first so a replaced target stops triggering redraws.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a soft shadow behind a target view that lies over it in the same parent, following the
 * target's place and size.
 */
public class SBgView extends View {
    private static final float SHADOW_RADIUS_DP = 8;
    /**
     * Black at an alpha of 0x40 out of 0xff, about a quarter opaque.
     */
    private static final int SHADOW_COLOR = 0x40000000;

    private View mTarget;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * One listener instance is kept so that release removes the very listener setTarget added.
     */
    private final View.OnLayoutChangeListener mLayoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> invalidate();

    public SBgView(Context context) {
        this(context, null);
    }

    public SBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Shadow layers are drawn only in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPaint.setColor(0xffffffff);
        // The radius is converted from dp to px, e.g. density 2 gives a 16 px blur; the white fill
        // stays hidden under the target.
        mPaint.setShadowLayer(SHADOW_RADIUS_DP * getResources().getDisplayMetrics().density, 0, 0, SHADOW_COLOR);
    }

    public void setTarget(View target) {
        release();
        mTarget = target;
        if (mTarget != null)
            mTarget.addOnLayoutChangeListener(mLayoutListener);
        invalidate();
    }

    public void release() {
        if (mTarget != null)
            mTarget.removeOnLayoutChangeListener(mLayoutListener);
        mTarget = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before its first layout the target's width is 0, so no shadow is drawn yet.
        if (mTarget == null || mTarget.getWidth() <= 0) return;
        int[] target = new int[2];
        int[] self = new int[2];
        mTarget.getLocationInWindow(target);
        getLocationInWindow(self);
        // Both window positions are subtracted to get this view's coordinates, e.g. target at 100
        // and self at 40 gives x 60.
        float x = target[0] - self[0];
        float y = target[1] - self[1];
        mRect.set(x, y, x + mTarget.getWidth(), y + mTarget.getHeight());
        canvas.drawRect(mRect, mPaint);
    }
}
