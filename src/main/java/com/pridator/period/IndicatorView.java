/*
 * Draws a circular day indicator: a central pad with label and value text, a thick ring, one small
 * numbered circle per day around the ring, curved titles over multi-day spans, and a triangular
 * cursor pointing from the pad to the current day. Callers push state through update(), which
 * swaps in the pad info and both span lists and redraws. Per-day colours are pulled from a
 * DisplayEventHandler during drawing. Each drawing and hit-test method recomputes the same centre
 * and radius from the view size and the deltaX()/deltaY() insets. Taps go through the gesture
 * helper to onClicked, which maps distance and angle back to a day.
 */
package com.pridator.period;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.utils.SGeometry;
import com.velsadex.slib.utils.SScreen;

public class IndicatorView extends View {
    private final static String TAG = "IndicatorView";
    private final static boolean DEBUG = false;

    private final static int GAP_W_DP = 10;
    /**
     * Half of this, in pixels, becomes deltaY(), the top and bottom inset used when finding the
     * vertical centre.
     */
    private final static int GAP_H_DP = 2;

    /** arc drawing parameters **/
    private final static float START_ANGLE = -88.0f;
    /**
     * The full circle is cut into maxDays equal slices starting at START_ANGLE in canvas degrees,
     * where 0 is three o'clock and positive runs clockwise; with 28 days each slice is about
     * 12.857 degrees and day 1 is centred near -81.57, just right of twelve o'clock.
     */
    private final static float TOTAL_ANGLE = 360.0f;
    /**
     * The ring is stroked at radius r minus half this width, so its outer edge lands on r; the pad
     * radius is r minus this width and PAD_INTERVAL_WIDTH_DP together.
     */
    private final static int LINE_STROKE_WIDTH_DP = 32;
    /**
     * The gap between the pad and the ring; the cursor tip rises 0.3 of it past the pad edge.
     */
    private final static int PAD_INTERVAL_WIDTH_DP = LINE_STROKE_WIDTH_DP - 8;

    /**
     * The main value uses 38dp only when a prefix or suffix is present; otherwise it falls back to
     * SUB_TEXT_SIZE_DP, the size the prefix and suffix always use.
     */
    private final static int CONT_TEXT_SIZE_DP = 38;
    private final static int CONT_PADDING_SIZE_DP = 3;
    private final static int SUB_TEXT_Y_DIFF_DP = 2;
    private final static int SUB_TEXT_SIZE_DP = 32;
    private final static int LABEL_TEXT_SIZE_DP = 12;
    private final static int DESC_TEXT_SIZE_DP = 12;

    /**
     * Title spans whose sweep is below this many degrees are widened about their middle to this
     * sweep, giving the curved text room.
     */
    private final static float TITLE_TEXT_ANGLE_MIN = 40f;
    private final static int TITLE_TEXT_SIZE_DP = 10;

    private final static int DATE_STROKE_WIDTH_DP = 2;
    private final static int DATE_TEXT_SIZE_DP = 10;
    /**
     * Radius of each day circle; the stroke, background and today halo are all drawn at this same
     * radius.
     */
    private final static int DATE_PAD_RADIUS_DP = 9;
    private final static float DATE_DOT_RADIUS_DP = 1.2f;
    private final static int TODAY_TEXT_SIZE_DP = 12;
    private final static int TODAY_STROKE_WIDTH_DP = 4;
    private final static int TODAY_SHADOW_OFFSET_Y = 2;

    private Paint mPaintBase;
    private Paint mPaintPad;
    /**
     * Shared by the pad labels, the day numbers and the titles; each drawing step sets the colour,
     * size and typeface it needs, so new drawing code must do the same rather than rely on earlier
     * state.
     */
    private Paint mPaintText;
    private Paint mPaintSubText;
    private Paint mPaintCursor;
    private Paint mPaintDateStroke;
    private Paint mPaintDateBg;
    private Paint mPaintTodayShade;
    private Paint mPaintDateDot;
    private Paint mPaintTestLine;
    /**
     * Replaced wholesale by update(); curDay and maxDays here drive the day layout, the cursor and
     * click mapping.
     */
    private PadInfo mPadInfo = new PadInfo();
    /**
     * Keyed by a zero-based start day: an entry at key d with length n spans days d+1 to d+n.
     */
    private SparseArray<Info> mInfoList = new SparseArray<>();
    /**
     * Same layout as mInfoList, but drawn after it, so these titles paint on top.
     */
    private SparseArray<Info> mFgInfoList = new SparseArray<>();
    private DisplayEventHandler mDisplayEventHandler;
    private OnClickedListener mOnClickedListener;
    /**
     * When true, every x coordinate is mirrored as viewWidth - x, so days run counterclockwise.
     */
    private boolean mIsRtl;
    /**
     * Horizontal inset that centres a square drawing area in a view wider than it is tall; set by
     * setupViews.
     */
    private int mDeltaX0 = 0;

    private final static boolean CLICK_TEST_ENABLED = false;
    private SGestureDetector.Helper mGestureHelper;
    private float mTestClickX;
    private float mTestClickY;

    /**
     * Shadow of the base ring, in dp and converted to pixels in init().
     */
    private final static int SHADOW_RADIUS = 4;
    private final static int SHADOW_OFFSET_X = 0;
    private final static int SHADOW_OFFSET_Y = 1;

    public IndicatorView(final Context context) {
        this(context, null);
    }

    public IndicatorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Builds all paints once, wires the gesture helper, and hooks layout so the centring inset
     * follows the view size.
     */
    private void init() {
        /** init screen parameters **/
        mIsRtl = SScreen.isRTL();

        /** init paints **/
        int shadowColor = ContextCompat.getColor(getContext(), R.color.colorIcvShadow);
        float shadowRadius = SScreen.dpToPx(SHADOW_RADIUS);
        float shadowDx = SScreen.dpToPx(SHADOW_OFFSET_X);
        float shadowDy = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.ROUND);
        mPaintBase.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_WIDTH_DP));
        mPaintBase.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        int color = ContextCompat.getColor(getContext(), R.color.colorIcvCycleBg);
        mPaintBase.setColor(color);

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.FILL);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorIcvPadBg);
        mPaintPad.setColor(color);

        mPaintCursor = new Paint();
        mPaintCursor.setAntiAlias(true);
        // FILL_AND_STROKE with a round join fills the cursor triangle and rounds its corners by
        // half of the 2dp stroke.
        mPaintCursor.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCursor.setStrokeJoin(Paint.Join.ROUND);
        mPaintCursor.setStrokeCap(Paint.Cap.ROUND);
        mPaintCursor.setStrokeWidth(SScreen.dp2Px(2));
        // Same colour as the pad, so the cursor reads as a tip growing out of the pad.
        color = ContextCompat.getColor(getContext(), R.color.colorIcvPadBg);
        mPaintCursor.setColor(color);

        // Its colour is set per day in drawDates, and only when a DisplayEventHandler is present.
        mPaintDateBg = new Paint();
        mPaintDateBg.setAntiAlias(true);
        mPaintDateBg.setStyle(Paint.Style.FILL);
        mPaintDateBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintDateBg.setStrokeCap(Paint.Cap.ROUND);

        // Drawn at the day radius before the background fill; the 2dp stroke extends 1dp past the
        // fill, leaving a thin outline in the stroke colour.
        mPaintDateStroke = new Paint();
        mPaintDateStroke.setAntiAlias(true);
        mPaintDateStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintDateStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintDateStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintDateStroke.setStrokeWidth(SScreen.dp2Px(2));

        // Drawn under today's circle with a 4dp stroke, so a 2dp white halo with a soft shadow
        // shows around it.
        mPaintTodayShade = new Paint();
        mPaintTodayShade.setAntiAlias(true);
        mPaintTodayShade.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTodayShade.setStrokeJoin(Paint.Join.ROUND);
        mPaintTodayShade.setStrokeCap(Paint.Cap.ROUND);
        mPaintTodayShade.setStrokeWidth(SScreen.dp2Px(TODAY_STROKE_WIDTH_DP));
        color = Color.WHITE;
        mPaintTodayShade.setColor(color);
        float todayShadowDy = SScreen.dpToPx(TODAY_SHADOW_OFFSET_Y);
        int todayShadowColor = 0x33000000;
        mPaintTodayShade.setShadowLayer(shadowRadius, shadowDx, todayShadowDy, todayShadowColor);

        mPaintDateDot = new Paint();
        mPaintDateDot.setAntiAlias(true);
        mPaintDateDot.setStyle(Paint.Style.FILL);
        mPaintDateDot.setStrokeJoin(Paint.Join.ROUND);
        mPaintDateDot.setStrokeCap(Paint.Cap.ROUND);

        // Centre alignment means each x passed to drawText with this paint is the text's
        // horizontal centre.
        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(DATE_TEXT_SIZE_DP));
        color = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // Left alignment lets drawPad place the prefix and suffix at a running x position after
        // measuring them.
        mPaintSubText = new Paint();
        mPaintSubText.setAntiAlias(true);
        mPaintSubText.setStyle(Paint.Style.FILL);
        mPaintSubText.setTextAlign(Paint.Align.LEFT);
        mPaintSubText.setTextSize(SScreen.dpToPx(SUB_TEXT_SIZE_DP));
        mPaintSubText.setTypeface(Typeface.DEFAULT_BOLD);

        /** init gesture detector **/
        mGestureHelper = new SGestureDetector.Helper(this);
        // Single taps reach onClicked with coordinates in this view's space.
        mGestureHelper.setOnSingleClickListener((v, x, y) -> onClicked(x, y));

        testGesturePaintInit();

        // The width is zero until the first layout, so in that case mDeltaX0 stays 0 here and the
        // layout listener sets it later.
        if (getWidth() > 0) {
            setupViews();
        }

        // A software layer is needed because shadow layers on shapes such as the ring and today
        // halo are not rendered by hardware acceleration on older platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Runs setupViews at every layout with a non-zero width, so a resize recomputes
            // mDeltaX0.
            if (getWidth() > 0) {
                setupViews();
            }
        });
    }

    /**
     * Example: a 1080 by 800 view gives mDeltaX0 = 140, so the drawing area becomes an 800-wide
     * square centred horizontally.
     */
    private void setupViews() {
        final int width = getWidth();
        final int height = getHeight();

        if (height < width) {
            mDeltaX0 = (width - height) / 2;
        } else {
            mDeltaX0 = 0;
        }
    }

    /**
     * Order matters: each later step paints over the earlier ones, so the ring covers the pad's
     * outer area and the day circles and titles sit on top of the ring.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        drawPad(canvas);
        drawBars(canvas);
        drawDates(canvas);
        drawTitles(canvas);

        drawTest(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Every touch goes to the gesture helper; its result decides whether the event counts as
        // consumed.
        return mGestureHelper.onTouchEvent(event);
    }

    public void setOnClickedListener(final OnClickedListener l) {
        mOnClickedListener = l;
    }

    /**
     * Adds a fixed 22dp margin on each side to the centring inset; at density 3 that is 132 / 2 =
     * 66 pixels.
     */
    private int deltaX() {
        return mDeltaX0 + SScreen.dp2Px(44) / 2;
    }

    private int deltaY() {
        return SScreen.dp2Px(GAP_H_DP) / 2;
    }

    /**
     * The radius comes from the horizontal extent only, while the vertical centre comes from the
     * inset height.
     */
    private void drawPad(final Canvas canvas) {
        final int deltaX = deltaX();
        final int deltaY = deltaY();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int width = viewWidth - deltaX * 2;
        final int height = viewHeight - deltaY * 2;

        final float r = width / 2f;
        // Example at density 3, view 1080 wide, mDeltaX0 140: deltaX = 206, width = 668, r = 334,
        // and rPad = 334 - 168 = 166.
        final float rPad = r - SScreen.dp2Px(LINE_STROKE_WIDTH_DP + PAD_INTERVAL_WIDTH_DP);
        final float padCx = deltaX + r;
        final float padCy = deltaY + height / 2f;

        canvas.drawCircle(padCx, padCy, rPad, mPaintPad);

        // The cursor is drawn over the pad only when at least one span has been supplied.
        if (mInfoList.size() > 0) drawCursor(canvas, rPad);

        int color = ContextCompat.getColor(getContext(), R.color.colorIcvTextLabel);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        mPaintText.setTextSize(SScreen.dpToPx(LABEL_TEXT_SIZE_DP));
        // The two label rows sit at fixed fractions of rPad above the centre, so they scale with
        // the pad.
        if (mPadInfo.label1 != null) canvas.drawText(mPadInfo.label1, padCx, padCy - rPad * 0.54f, mPaintText);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        if (mPadInfo.label2 != null) canvas.drawText(mPadInfo.label2, padCx, padCy - rPad * 0.21f, mPaintText);

        // A colorResId of 0 means no custom colour, and the default content colour is used.
        if (mPadInfo.colorResId != 0) {
            color = ContextCompat.getColor(getContext(), mPadInfo.colorResId);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.colorIcvTextCont);
        }
        mPaintText.setColor(color);
        final float yCont = padCy + rPad * 0.24f;
        final float ySub = SScreen.dpToPx(SUB_TEXT_Y_DIFF_DP);
        final float cPad = SScreen.dpToPx(CONT_PADDING_SIZE_DP);
        float wCont = 0;
        float wSubPrefix = 0;
        float wSubSuffix = 0;
        if (mPadInfo.subPrefix != null || mPadInfo.subSuffix != null) {
            mPaintText.setTextSize(SScreen.dpToPx(CONT_TEXT_SIZE_DP));
        } else {
            mPaintText.setTextSize(SScreen.dpToPx(SUB_TEXT_SIZE_DP));
        }
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        if (mPadInfo.cont != null) wCont = mPaintText.measureText(mPadInfo.cont);
        if (mPadInfo.subPrefix != null) wSubPrefix = mPaintSubText.measureText(mPadInfo.subPrefix);
        if (mPadInfo.subSuffix != null) wSubSuffix = mPaintSubText.measureText(mPadInfo.subSuffix);
        mPaintSubText.setColor(color);
        // The row width is prefix + padding + value + padding + suffix, and it starts half that
        // left of centre. Example: prefix 40, value 100, suffix 0, padding 9 gives 158, so the
        // prefix starts at padCx - 79, the value is centred at padCx + 20, and the suffix would
        // start at padCx + 79.
        float xCont = padCx - (cPad * 2 + wCont + wSubPrefix + wSubSuffix) / 2;
        if (wSubPrefix > 0) {
            // The prefix and suffix are raised by ySub relative to the value's baseline.
            if (mPadInfo.subPrefix != null) canvas.drawText(mPadInfo.subPrefix, xCont, yCont - ySub, mPaintSubText);
            xCont += wSubPrefix;
        }
        xCont += cPad + wCont / 2;
        if (mPadInfo.cont != null) canvas.drawText(mPadInfo.cont, xCont, yCont, mPaintText);
        xCont += wCont / 2 + cPad;
        if (wSubSuffix > 0) {
            if (mPadInfo.subSuffix != null) canvas.drawText(mPadInfo.subSuffix, xCont, yCont - ySub, mPaintSubText);
        }

        color = ContextCompat.getColor(getContext(), R.color.colorIcvTextLabel);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.SANS_SERIF);
        mPaintText.setTextSize(SScreen.dpToPx(DESC_TEXT_SIZE_DP));
        // The description sits below centre at 0.62 of rPad, drawn in the plain typeface at 12dp.
        if (mPadInfo.desc != null) canvas.drawText(mPadInfo.desc, padCx, padCy + rPad * 0.62f, mPaintText);
    }

    /**
     * Draws a triangle whose tip lies 0.3 of the pad gap beyond the pad edge at today's angle,
     * with base corners on the pad edge 4 degrees either side.
     */
    private void drawCursor(final Canvas canvas, final float rPad) {
        final int deltaX = deltaX();
        final int deltaY = deltaY();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int width = viewWidth - deltaX * 2;
        final int height = viewHeight - deltaY * 2;

        final float p = SScreen.dp2Px(PAD_INTERVAL_WIDTH_DP);
        // curDay is zero-based, so the cursor points at the centre of day curDay + 1, the same day
        // drawDates highlights.
        final float a = getArcCenter(mPadInfo.curDay + 1);
        final float cx = deltaX + width / 2f;
        final float cy = deltaY + height / 2f;
        final float posXA = cx + (float)(Math.cos(a / 180f * Math.PI) * (rPad + p * 0.3f));
        final float posYA = cy + (float)(Math.sin(a / 180f * Math.PI) * (rPad + p * 0.3f));
        final float delta = 4f;
        final float posXB = cx + (float)(Math.cos((a + delta) / 180f * Math.PI) * rPad);
        final float posYB = cy + (float)(Math.sin((a + delta) / 180f * Math.PI) * rPad);
        final float posXC = cx + (float)(Math.cos((a - delta) / 180f * Math.PI) * rPad);
        final float posYC = cy + (float)(Math.sin((a - delta) / 180f * Math.PI) * rPad);

        final Path path = new Path();

        path.moveTo(mIsRtl ? viewWidth - posXA : posXA, posYA);
        path.lineTo(mIsRtl ? viewWidth - posXB : posXB, posYB);
        path.lineTo(mIsRtl ? viewWidth - posXC : posXC, posYC);
        path.lineTo(mIsRtl ? viewWidth - posXA : posXA, posYA);

        canvas.drawPath(path, mPaintCursor);
    }

    /**
     * Draws the ring as one full stroked circle whose centre line is the radius on which the day
     * circles are placed.
     */
    private void drawBars(final Canvas canvas) {
        final int deltaX = deltaX();
        final int deltaY = deltaY();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int width = viewWidth - deltaX * 2;
        final int height = viewHeight - deltaY * 2;
        final float r = width / 2f;

        final float r1 = r - SScreen.dp2Px(LINE_STROKE_WIDTH_DP) / 2f;
        final float cx1 = deltaX + r;
        final float cy1 = deltaY + height / 2f;
        canvas.drawCircle(cx1, cy1, r1, mPaintBase);
    }

    /**
     * Places day d at its slice centre on the ring's centre line; with maxDays 0 the loop does not
     * run.
     */
    private void drawDates(final Canvas canvas) {
        final int deltaX = deltaX();
        final int deltaY = deltaY();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final float textSize = SScreen.dpToPx(DATE_TEXT_SIZE_DP);
        final float textSizeToday = SScreen.dpToPx(TODAY_TEXT_SIZE_DP);
        final int textColor0 = Color.BLACK;
        final float dotRadius = SScreen.dpToPx(DATE_DOT_RADIUS_DP);
        String dStr;
        int bgColor;
        int ownStrokeColor;
        int textColor;
        int strokeColor;
        int dotColor;
        final float dPad = SScreen.dp2Px(DATE_PAD_RADIUS_DP);

        mPaintText.setColor(textColor0);

        final int width = viewWidth - deltaX * 2;
        final int height = viewHeight - deltaY * 2;
        final float r = width / 2f;
        final float r1 = r - SScreen.dp2Px(LINE_STROKE_WIDTH_DP) / 2f;
        final float cx = deltaX + r;
        final float cy = deltaY + height / 2f;

        for (int d = 1; d <= mPadInfo.maxDays; d++) {
            float a = getArcCenter(d);
            // Canvas y grows downward, so increasing angles move clockwise on screen.
            float x = cx + (float)(Math.cos(a / 180f * Math.PI) * r1);
            if (mIsRtl) x = viewWidth - x;
            float y = cy + (float)(Math.sin(a / 180f * Math.PI) * r1);

            dStr = d + "";
            strokeColor = 0;
            dotColor = 0;
            // Without a handler, the date paints keep whatever colours they last had, and the text
            // stays black from above.
            if (mDisplayEventHandler != null) {
                ownStrokeColor = mDisplayEventHandler.getStrokeColor(d);
                bgColor = mDisplayEventHandler.getBgColor(d);
                // A stroke colour of 0 falls back to the background colour, so no separate outline
                // shows.
                strokeColor = ownStrokeColor == 0 ? bgColor : ownStrokeColor;
                mPaintDateStroke.setColor(strokeColor);
                mPaintDateBg.setColor(bgColor);
                textColor = mDisplayEventHandler.getTextColor(d);
                mPaintText.setColor(textColor);
                dotColor = mDisplayEventHandler.getDotColor(d);
            }
            // Today gets the white halo underneath and the larger text size.
            if (d == mPadInfo.curDay + 1) {
                mPaintText.setTextSize(textSizeToday);
                canvas.drawCircle(x, y, dPad, mPaintTodayShade);
            } else {
                mPaintText.setTextSize(textSize);
            }
            canvas.drawCircle(x, y, dPad, mPaintDateStroke);
            canvas.drawCircle(x, y, dPad, mPaintDateBg);
            // The baseline offset of 0.4 times the normal text size roughly centres the digits
            // vertically in the circle, including for today.
            canvas.drawText(dStr, x, y + textSize * 0.4f, mPaintText);
            // A dot colour of 0 means no dot; otherwise a small dot sits just below the number.
            if (dotColor != 0) {
                mPaintDateDot.setColor(dotColor);
                canvas.drawCircle(x, y + textSize * 0.65f, dotRadius, mPaintDateDot);
            }
        }
    }

    /**
     * Sets the title size once here, since drawTitleCont sets only the colour.
     */
    private void drawTitles(final Canvas canvas) {
        mPaintText.setTextSize(SScreen.dpToPx(DATE_TEXT_SIZE_DP));
        RectF arc1RectF = getArcRectF();
        for (int i = 0; i < mInfoList.size(); i++) {
            final int d = mInfoList.keyAt(i);
            drawTitleCont(canvas, d, mInfoList.get(d), arc1RectF);
        }
        for (int i = 0; i < mFgInfoList.size(); i++) {
            final int d = mFgInfoList.keyAt(i);
            drawTitleCont(canvas, d, mFgInfoList.get(d), arc1RectF);
        }
    }

    private void drawTitleCont(final Canvas canvas, final int d, final Info info, final RectF r) {
        // Spans of one day or less, or without a title, get no curved text.
        if (info.length <= 1 || info.title == null) return;

        final float textSize = SScreen.dpToPx(TITLE_TEXT_SIZE_DP);
        int color = ContextCompat.getColor(getContext(), R.color.colorIcvTextTitle);
        mPaintText.setColor(color);
        // Because length is at least 2 here, d + 1 is below d + length, so getArcStart adds no
        // half-slice. Example with 28 days, d = 4, length 5: start = -88 + 4 * 12.857 = -36.57,
        // sweep = 64.29.
        float startAngle = getArcStart(d + 1, d + info.length);

        float sweepAngle = getArcSweep(d + 1, d + info.length);
        // Example: a 2-day span with 28 days sweeps 25.71; it becomes 40 and the start moves back
        // by 7.14 so the arc stays centred.
        if (sweepAngle < TITLE_TEXT_ANGLE_MIN) {
            startAngle = startAngle - (TITLE_TEXT_ANGLE_MIN - sweepAngle) / 2;
            sweepAngle = TITLE_TEXT_ANGLE_MIN;
        }

        // Mirroring angle a to 180 - a maps the arc from s to s + w onto 180 - s - w to 180 - s,
        // keeping a clockwise path so the text still reads left to right.
        if (mIsRtl) startAngle = 180 - startAngle - sweepAngle;

        log("drawTitles: sweep = " + sweepAngle);

        final Path path = new Path();

        path.addArc(r, startAngle, sweepAngle);
        // A negative vertical offset pushes the text outward from the ring's centre line by the
        // stroke width less 0.4 of the text size, placing the title outside the ring's outer edge.
        canvas.drawTextOnPath(info.title, path, 0, -SScreen.dp2Px(LINE_STROKE_WIDTH_DP) + textSize * 0.4f, mPaintText);
    }

    /**
     * Bounds of the ring's centre-line circle, the path the titles follow.
     */
    private RectF getArcRectF() {
        final int deltaX = deltaX();
        final int deltaY = deltaY();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int width = viewWidth - deltaX * 2;
        final int height = viewHeight - deltaY * 2;
        final float r = width / 2f;

        final float r1 = r - SScreen.dp2Px(LINE_STROKE_WIDTH_DP) / 2f;
        final float cx1 = deltaX + r;
        final float cy1 = deltaY + height / 2f;
        return new RectF(cx1 - r1, cy1 - r1, cx1 + r1, cy1 + r1);
    }

    /**
     * When d is past dEnd, the start moves half a slice further. Example with 10 days:
     * getArcStart(3, 2) = -88 + 72 + 18 = 2.
     */
    private float getArcStart(final int d, final int dEnd) {
        float dUnit = 0;
        if (mPadInfo.maxDays > 0) {
            dUnit = TOTAL_ANGLE / mPadInfo.maxDays;
        }
        return START_ANGLE + (d - 1) * dUnit + (d > dEnd ? dUnit * 0.5f : 0);
    }

    /**
     * With maxDays 0 the slice is 0, so every day sits at START_ANGLE.
     */
    private float getArcCenter(final int d) {
        float dUnit = 0;
        if (mPadInfo.maxDays > 0) {
            dUnit = TOTAL_ANGLE / mPadInfo.maxDays;
        }
        return START_ANGLE + (d - 1 + 0.5f) * dUnit;
    }

    /**
     * With no days the sweep is a full circle; a reversed range gives a tiny 0.1-degree sweep
     * instead of a negative one.
     */
    private float getArcSweep(final int d0, final int d1) {
        float dUnit = 0;
        if (mPadInfo.maxDays > 0) {
            dUnit = TOTAL_ANGLE / mPadInfo.maxDays;
        }
        if (dUnit == 0) return TOTAL_ANGLE;

        if (d0 > d1) {
            return 0.1f;
        } else {
            return dUnit * (d1 - d0 + 1);
        }
    }

    /**
     * Classifies a tap by its distance from the centre: inside rPad is the pad, from rPad up to r
     * is the ring including the gap before it, and beyond r is ignored.
     */
    private void onClicked(final float sx, final float sy) {
        log("oncliked: " + sx + "," + sy);

        final int deltaX = deltaX();
        final int deltaY = deltaY();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int width = viewWidth - deltaX * 2;
        final int height = viewHeight - deltaY * 2;

        final float r = width / 2f;
        final float padCx = deltaX + r;
        final float padCy = deltaY + height / 2f;
        final float rPad = r - SScreen.dp2Px(LINE_STROKE_WIDTH_DP + PAD_INTERVAL_WIDTH_DP);

        log("oncliked center: " + padCx + "," + padCy);
        final float distance = (float) SGeometry.distance(new PointF(padCx, padCy), new PointF(sx, sy));
        log("oncliked distance: " + distance + " -> rPad: " + rPad);
        final boolean clickInPad = distance < rPad;
        final boolean clickOnBar = distance < r && distance >= rPad;

        if (clickOnBar && mPadInfo != null && mPadInfo.maxDays > 0) {
            // In RTL the dates are drawn mirrored about the view width, so the tap is mirrored too.
            double radian = SGeometry.radian(new PointF(padCx, padCy), new PointF(mIsRtl ? viewWidth - sx : sx, sy));
            log("oncliked radian: " + radian);
            // Example: with 28 days, an angle0 of 12 gives angle 100 after removing START_ANGLE,
            // and 100 / 12.857 truncates to 7, so d = 8.
            float angle0 = (float) (radian / Math.PI * 180f);
            log("oncliked angle0: " + angle0);
            float angle = angle0 - START_ANGLE;
            if (angle > TOTAL_ANGLE) {
                angle = angle - TOTAL_ANGLE;
            }
            log("oncliked angle: " + angle);
            float angUnit = TOTAL_ANGLE / mPadInfo.maxDays;
            log("oncliked angUnit: " + angUnit);
            int d = (int) (angle / angUnit) + 1;
            // Days after today are clamped, so such a tap reports curDay + 1.
            if (d > mPadInfo.curDay + 1) d = mPadInfo.curDay + 1;
            log("oncliked d: " + d);

            if (mOnClickedListener != null) {
                mOnClickedListener.onClicked(d);
            }
        } else if (clickInPad) {
            if (mOnClickedListener != null) {
                int d = 0;
                // A pad tap reports today's day number, or 0 when there is no pad info.
                if (mPadInfo != null) d = mPadInfo.curDay + 1;
                mOnClickedListener.onClicked(d);
            }
        }
    }

    /**
     * While CLICK_TEST_ENABLED is false, standard click listeners are dropped, so clicks surface
     * only through OnClickedListener.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        if (CLICK_TEST_ENABLED) {
            super.setOnClickListener(l);
        }
    }

    void setDisplayEventHandler(final DisplayEventHandler handler) {
        mDisplayEventHandler = handler;
    }

    /**
     * Stores the caller's objects by reference, so later changes to them show on the next draw.
     * Neither list may be null, since drawing calls size() on both.
     */
    void update(final PadInfo padInfo, final SparseArray<Info> infoList, final SparseArray<Info> fgInfoList) {
        this.mPadInfo = padInfo;
        this.mInfoList = infoList;
        this.mFgInfoList = fgInfoList;
        invalidate();
    }

    /** Interface definition for a callback to be invoked when a date is clicked **/
    public interface OnClickedListener {
        /**
         * Raised when indicator view is clicked
         * @param d The date clicked
         */
        void onClicked(final int d);
    }

    /**
     * Queried once per day, 1 to maxDays, on each draw. A stroke colour of 0 falls back to the
     * background colour, and a dot colour of 0 draws no dot.
     */
    interface DisplayEventHandler {
        int getStrokeColor(final int d);
        int getBgColor(final int d);
        int getTextColor(final int d);
        int getDotColor(final int d);
    }

    /**
     * maxDays is the number of slices around the ring; curDay is zero-based, so the highlighted
     * day is curDay + 1.
     */
    static class PadInfo {
        String label1;
        String label2;
        String cont;
        String subPrefix;
        String subSuffix;
        String desc;
        int colorResId;
        int maxDays;
        int curDay;
    }

    /**
     * In this view only length and title are read, for the curved span titles.
     */
    static class Info {
        int length;
        String title;
        int colorResId;
        boolean showDate;
    }

    //=============
    // For testing
    //=============

    private static void log(final String msg) {
    }

    private float mTestCenterX = 0;
    private float mTestCenterY = 0;

    private void testGesturePaintInit() {
    }

    private void drawTest(final Canvas canvas) {
    }
}
