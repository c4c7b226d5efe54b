package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture under a clip window of a fixed shape and aspect ratio; the user drags and
 * pinches the picture to choose the part inside the window, and getBitmap returns that part.
 * The chosen part is kept in the picture's own pixels, so it does not depend on the view's size.
 */
public class SClipFrame extends View {
    private static final String TAG = "SClipFrame";
    private static final boolean DEBUG = false;

    /**
     * Same values as SImageClipActivity.SHAPE_*.
     */
    private static final int SHAPE_RECT = 0;
    private static final int SHAPE_ROUND_RECT = 1;
    private static final int SHAPE_CIRCLE = 2;

    /**
     * Used when setup gets a clip size of 0 or less.
     */
    private static final float DEF_CLIP_SIZE = 256;
    private static final float WINDOW_MARGIN_DP = 16;
    /**
     * The window never shows less than one eighth of the widest part that fits it.
     */
    private static final float MAX_ZOOM = 8;
    private static final int MASK_COLOR = 0x99000000;

    private Bitmap mBitmap;
    private int mShape = SHAPE_CIRCLE;
    private float mRatio = 1;
    private float mClipSize = DEF_CLIP_SIZE;
    /**
     * The part of mBitmap under the window, in bitmap pixels; its aspect ratio is mRatio.
     */
    private final RectF mCrop = new RectF();
    /**
     * In view pixels; empty while the view is no larger than its margins.
     */
    private final RectF mWindow = new RectF();
    private final Matrix mMatrix = new Matrix();
    private final Path mMaskPath = new Path();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public SClipFrame(Context context) {
        this(context, null);
    }

    public SClipFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaskPaint.setColor(MASK_COLOR);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(0xffffffff);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Before layout the window is empty, and k would divide by zero.
                if (mWindow.width() <= 0) return false;
                // Dragging the picture right shows what lies left of the window, so the crop
                // moves against the finger.
                float k = mCrop.width() / mWindow.width();
                // With a 400 px crop under a 200 px window, k is 2, so a 10 px drag moves the crop
                // 20 bitmap pixels.
                mCrop.offset(distanceX * k, distanceY * k);
                clampCrop();
                invalidate();
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * bitmap may be null (nothing to clip yet); shape is one of SImageClipActivity.SHAPE_*;
     * ratioHoverW is the clip's height over its width; clipSize is the width in pixels of the
     * bitmap getBitmap returns.
     */
    public void setup(Bitmap bitmap, int shape, float ratioHoverW, float clipSize) {
        mBitmap = bitmap;
        mShape = shape;
        // Zero, negative, NaN and infinite ratios fall back to 1.
        mRatio = (ratioHoverW > 0 && !Float.isInfinite(ratioHoverW)) ? ratioHoverW : 1;
        mClipSize = clipSize > 0 ? clipSize : DEF_CLIP_SIZE;
        // Both crop and window depend on the ratio, so both are rebuilt.
        resetCrop();
        updateWindow();
        invalidate();
    }

    public boolean notReady() {
        return mBitmap == null;
    }

    /**
     * Turns the picture clockwise by degrees; the window then shows the middle of the turned
     * picture again.
     */
    public void rotate(int degrees) {
        if (mBitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
        // The old crop no longer maps onto the turned bitmap, and a quarter turn swaps its width
        // and height.
        resetCrop();
        invalidate();
    }

    /**
     * The part under the window, scaled to the clip size; outside a round shape it is
     * transparent. Null while there is no picture.
     */
    public Bitmap getBitmap() {
        if (mBitmap == null || mCrop.isEmpty()) return null;
        int w = Math.max(1, Math.round(mClipSize));
        // Clip size 256 at ratio 0.75 gives 256 by 192.
        int h = Math.max(1, Math.round(mClipSize * mRatio));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        RectF dst = new RectF(0, 0, w, h);
        Matrix m = new Matrix();
        // Crop and output share the ratio, so FILL does not distort. CLAMP repeats the edge pixels
        // if filtering reaches past them.
        m.setRectToRect(mCrop, dst, Matrix.ScaleToFit.FILL);
        BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The new bitmap starts transparent, and only the shape is painted.
        addShape(canvas, dst, paint);
        return out;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        // The drag detector is skipped during a pinch so it does not also pan.
        if (!mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);
        // Every touch is taken while there is a picture, so the later events of a gesture arrive.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mWindow.isEmpty() || mCrop.isEmpty()) return;
        mMatrix.setRectToRect(mCrop, mWindow, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        // Dims everything but the window.
        mMaskPath.reset();
        // EVEN_ODD makes the window shape a hole in the view rectangle, so only the outside is
        // dimmed.
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        addShapePath(mMaskPath, mWindow);
        canvas.drawPath(mMaskPath, mMaskPaint);

        mMaskPath.reset();
        addShapePath(mMaskPath, mWindow);
        canvas.drawPath(mMaskPath, mBorderPaint);
    }

    private void addShape(Canvas canvas, RectF r, Paint paint) {
        Path path = new Path();
        addShapePath(path, r);
        canvas.drawPath(path, paint);
    }

    private void addShapePath(Path path, RectF r) {
        switch (mShape) {
            case SHAPE_CIRCLE:
                path.addOval(r, Path.Direction.CW);
                break;
            case SHAPE_ROUND_RECT:
                // A 240 px side gives a 30 px corner radius.
                float radius = Math.min(r.width(), r.height()) / 8;
                path.addRoundRect(r, radius, radius, Path.Direction.CW);
                break;
            case SHAPE_RECT:
            default:
                path.addRect(r, Path.Direction.CW);
                break;
        }
    }

    /**
     * The widest part of the picture with the clip's ratio, in the middle.
     */
    private void resetCrop() {
        if (mBitmap == null) {
            mCrop.setEmpty();
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float cw = bw;
        // A 1000 by 600 bitmap at ratio 1 gives a 600 by 600 crop with left 200.
        float ch = bw * mRatio;
        if (ch > bh) {
            ch = bh;
            cw = bh / mRatio;
        }
        mCrop.set((bw - cw) / 2, (bh - ch) / 2, (bw + cw) / 2, (bh + ch) / 2);
    }

    /**
     * The largest window with the clip's ratio inside the view less its margins, centered.
     */
    private void updateWindow() {
        float margin = WINDOW_MARGIN_DP * getResources().getDisplayMetrics().density;
        float aw = getWidth() - 2 * margin;
        float ah = getHeight() - 2 * margin;
        if (aw <= 0 || ah <= 0) {
            mWindow.setEmpty();
            return;
        }
        float ww = aw;
        float wh = aw * mRatio;
        if (wh > ah) {
            wh = ah;
            ww = ah / mRatio;
        }
        mWindow.set((getWidth() - ww) / 2, (getHeight() - wh) / 2, (getWidth() + ww) / 2, (getHeight() + wh) / 2);
    }

    /**
     * Scales the picture by factor around the view point (fx, fy), which keeps its place.
     */
    private void zoom(float factor, float fx, float fy) {
        if (mBitmap == null || mWindow.isEmpty() || factor <= 0) return;
        // The widest crop that fits, the same width resetCrop gives; the narrowest allowed is an
        // eighth of it.
        float maxW = Math.min(mBitmap.getWidth(), mBitmap.getHeight() / mRatio);
        // A factor above 1, fingers moving apart, narrows the crop and so enlarges the picture.
        float newW = Math.max(maxW / MAX_ZOOM, Math.min(maxW, mCrop.width() / factor));
        float k = mCrop.width() / mWindow.width();
        // The bitmap point under the focus; the crop scales around it so that point stays under
        // the fingers.
        float px = mCrop.left + (fx - mWindow.left) * k;
        float py = mCrop.top + (fy - mWindow.top) * k;
        float s = newW / mCrop.width();
        mCrop.set(px - (px - mCrop.left) * s, py - (py - mCrop.top) * s,
                px - (px - mCrop.left) * s + newW, py - (py - mCrop.top) * s + newW * mRatio);
        clampCrop();
        invalidate();
    }

    /**
     * Keeps the crop inside the picture.
     */
    private void clampCrop() {
        float dx = 0;
        float dy = 0;
        if (mCrop.left < 0) dx = -mCrop.left;
        else if (mCrop.right > mBitmap.getWidth()) dx = mBitmap.getWidth() - mCrop.right;
        if (mCrop.top < 0) dy = -mCrop.top;
        else if (mCrop.bottom > mBitmap.getHeight()) dy = mBitmap.getHeight() - mCrop.bottom;
        mCrop.offset(dx, dy);
    }
}
