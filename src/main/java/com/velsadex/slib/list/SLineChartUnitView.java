/*
 * Draws one unit of a line chart: a horizontal baseline, one node for the current value, line
 * segments toward the previous and next values (whose nodes lie in neighbouring units), and a
 * formatted value label. Callers set the scale with setRange, the values with setValue and the
 * label style with setTextFormat. setRange, setValue and setTextFormat store their fields and
 * invalidate, and onDraw reads them through calcY to map values to heights. Paints are built once
 * in init from colour resources. In right-to-left layouts the chart is mirrored but the label text
 * is not.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

import java.text.DecimalFormat;

public class SLineChartUnitView extends View {
    private static final String TAG = "SLineChartUnitView";
    private static final boolean DEBUG = false;

    private static final float LINE_STROKE_WIDTH_DP = 3;
    private static final int NODE_RADIUS_DP = 3;
    private static final int NODE_STROKE_WIDTH_DP = 4;
    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 3;


    private static void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }

    /**
     * Set while the view has no width yet, so the first layout with a non-zero width calls
     * setupViews once.
     */
    private boolean mLayoutPending;
    private boolean mIsRtl;
    private Paint mPaint, mPaintLine, mPaintNode, mPaintInner, mPaintText;
    /**
     * Held in dp and converted to pixels whenever it is applied to mPaintLine.
     */
    private float mLineStrokeWidth = LINE_STROKE_WIDTH_DP;
    private String mUnitName = "";
    private int mTextSizeInDp = TEXT_SIZE_DP;
    /**
     * Digits after the decimal point in the label; zero or a negative count gives a whole number.
     */
    private int mDecimalNumber = 1;

    public SLineChartUnitView(Context context) {
        this(context, null);
    }

    public SLineChartUnitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SLineChartUnitView(Context context, AttributeSet attrs,
                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();
        int colorShadow = ContextCompat.getColor(getContext(), R.color.colorLineChartShadow);
        float shadowR = SScreen.dpToPx(SHADOW_RADIUS);
        float offsetX = SScreen.dpToPx(SHADOW_OFFSET_X);
        float offsetY = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int colorLine = ContextCompat.getColor(getContext(), R.color.slib_colorLine);
        mPaint.setColor(colorLine);
        mPaint.setStrokeWidth(SScreen.dp2Px(1f));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
        int colorLineChart = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintLine.setColor(colorLineChart);
        mPaintLine.setShadowLayer(shadowR, offsetX, offsetY, colorShadow);

        mPaintNode = new Paint();
        mPaintNode.setAntiAlias(true);
        mPaintNode.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNode.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintNode.setStrokeJoin(Paint.Join.ROUND);
        mPaintNode.setStrokeCap(Paint.Cap.ROUND);
        mPaintNode.setColor(colorLineChart);

        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL);
        mPaintInner.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintInner.setStrokeJoin(Paint.Join.ROUND);
        mPaintInner.setStrokeCap(Paint.Cap.ROUND);
        int colorLineChartBack = ContextCompat.getColor(getContext(), R.color.colorLineChartBg);
        mPaintInner.setColor(colorLineChartBack);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        int colorLineChartText = ContextCompat.getColor(getContext(), R.color.colorLineChartText);
        mPaintText.setColor(colorLineChartText);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // The listener stays attached, but the flag lets only the first layout with a width call
        // setupViews; during construction the width is normally still zero.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        invalidate();
    }

    /**
     * Both start at zero, which leaves range at zero in calcY, so until setRange is called every
     * point sits on the baseline.
     */
    private float mAvg, mMax;
    private float mValue;
    /**
     * When a flag is false, the matching mPrev or mNext value is ignored and that segment ends on
     * the baseline at the view edge.
     */
    private boolean mHasPrev, mHasNext;
    private float mPrev, mNext;
    private String mNodeText = "";

    /**
     * Maps a value to a y coordinate around baseLine; mAvg sits on the baseline and mMax reaches
     * halfHeight above it. With avg 50, max 70, value 60, halfHeight 40: rate is -0.5, so y is
     * baseLine - 20. Values beyond avg plus or minus range are clamped to the edge.
     */
    private float calcY(float dval, float baseLine, float halfHeight) {
        float val = dval;
        float range = mMax - mAvg;
        // A zero or negative range, as when avg equals max, would divide by zero below, so the
        // point is put on the baseline instead.
        if (range <= 0) return baseLine;
        dval -= mAvg;
        log("d - val : " + dval + " - " + val);
        float rate;
        if (dval >= range) {
            rate = -1;
        } else if (dval <= -range) {
            rate = 1;
        } else {
            rate = -dval / range;
        }
        return baseLine + rate * halfHeight;
    }

    private void updateNodeText() {
        // Builds a pattern such as "0.00" for two decimals; the leading and trailing zeros are
        // kept because each digit is "0".
        StringBuilder strPattern = new StringBuilder("0");
        for (int i = 0; i <  mDecimalNumber; i++) {
            if (i == 0) strPattern.append(".");
            strPattern.append("0");
        }
        DecimalFormat decimalFormat = new DecimalFormat(strPattern.toString());
        mNodeText = decimalFormat.format(mValue) + mUnitName;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The restoreToCount after the shapes are drawn pops this layer and the RTL scale
        // together.
        int saveCount = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);

        if (mIsRtl) {
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }

        // Vertical room kept above and below for the label and node: with the default 10 dp text
        // this is 10 + 5 + 3 + 2 = 20 dp.
        float margin = SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP + NODE_RADIUS_DP + 2f);

        int width = getWidth();
        // Example: a 100 px tall view at one pixel per dp gives baseline 50, margin 20 and
        // halfHeight 30, so a value at max maps to y 20.
        float baseline = getHeight() / 2f;
        float halfHeight = baseline - margin;

        // Neighbouring nodes lie outside this unit, so the segments reach past its edges
        float halfWidth;
        float nodeX;
        // Trace with width 300: with both neighbours or neither, the node is at 150 and the
        // neighbour points are at -150 and 450. With only a previous node, the node is at 100 and
        // the previous point at -100. With only a next node, the node is at 200 and the next point
        // at 400.
        if (mHasPrev && !mHasNext) {
            halfWidth = width / 3f;
            nodeX = halfWidth;
        } else if (!mHasPrev && mHasNext) {
            halfWidth = width / 3f;
            nodeX = width * 2f / 3f;
        } else {
            halfWidth = width / 2f;
            nodeX = halfWidth;
        }
        float nodeY = calcY(mValue, baseline, halfHeight);

        float prevX, prevY;
        if (mHasPrev) {
            prevX = -halfWidth;
            prevY = calcY(mPrev, baseline, halfHeight);
        } else {
            prevX = 0;
            prevY = baseline;
        }

        float nextX, nextY;
        if (mHasNext) {
            nextX = width + halfWidth;
            nextY = calcY(mNext, baseline, halfHeight);
        } else {
            nextX = width;
            nextY = baseline;
        }

        // The baseline is drawn first so the segments and the node paint over it.
        canvas.drawLine(0, baseline, width, baseline, mPaint);
        canvas.drawLine(prevX, prevY, nodeX, nodeY, mPaintLine);
        canvas.drawLine(nodeX, nodeY, nextX, nextY, mPaintLine);
        // The first circle uses FILL_AND_STROKE with a 4 dp stroke, so it reaches 2 dp beyond the
        // radius. The inner fill drawn after it covers the centre and leaves a ring in the line
        // colour. Swapping the two calls would hide the inner colour.
        canvas.drawCircle(nodeX, nodeY, SScreen.dp2Px(NODE_RADIUS_DP), mPaintNode);
        canvas.drawCircle(nodeX, nodeY, SScreen.dp2Px(NODE_RADIUS_DP), mPaintInner);
        // Restoring here undoes the RTL mirror before the label is drawn, so the text is not drawn
        // backwards; textX is mirrored by hand instead.
        canvas.restoreToCount(saveCount);

        float textX = mIsRtl ? getWidth() - nodeX : nodeX;
        float textY;
        // A node below the baseline gets its label underneath, past the node and a margin.
        // Otherwise the label sits a fixed 10 dp above the node, since centred text is drawn up
        // from its baseline.
        if (nodeY > baseline) {
            textY = nodeY + SScreen.dpToPx(mTextSizeInDp +
                    (TEXT_MARGIN_DP / 2f) + NODE_RADIUS_DP + 2f);
        } else {
            textY = nodeY - SScreen.dpToPx(TEXT_SIZE_DP);
        }
        canvas.drawText(mNodeText, textX, textY, mPaintText);
    }

    /**
     * A width of zero or below falls back to 3 dp. The new width takes effect at the next redraw.
     */
    public void setLineStrokeWidth(float dpStrokeWidth) {
        if (dpStrokeWidth <= 0) {
            dpStrokeWidth = LINE_STROKE_WIDTH_DP;
        }
        mLineStrokeWidth = dpStrokeWidth;
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
    }

    public void setRange(float fAvg, float fMax) {
        mAvg = fAvg;
        mMax = fMax;
        invalidate();
    }

    /**
     * Rebuilds the label at once so the new decimals and unit show on the next draw. A text size
     * of zero or below falls back to 10 dp. For example, 2 decimals, unit "km" and value 3.14159
     * give "3.14km".
     */
    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        if (mTextSizeInDp <= 0) {
            mTextSizeInDp = TEXT_SIZE_DP;
        }
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        mUnitName = unitName;
        updateNodeText();
        invalidate();
    }

    /**
     * Stores all five values together and rebuilds the label, since the label depends only on
     * mValue and the current format.
     */
    public void setValue(float fValue, float fPrev, float fNext, boolean bPrev, boolean bNext) {
        mValue = fValue;
        mPrev = fPrev;
        mNext = fNext;
        mHasPrev = bPrev;
        mHasNext = bNext;
        updateNodeText();
        invalidate();
    }
}
