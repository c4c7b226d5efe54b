/*
 * Draws a vertical strip of single characters (letters A to Z by default, plus optional digits and
 * up to four extra characters) centred in the view, and maps a finger's vertical position to the
 * character under it. A fixed 40-slot array holds the possible entries, with zero marking a hidden
 * slot. setupViews packs the visible slots into a string and sizes each row from the view height.
 * onDraw and onTouchEvent both use that string and row height, so the drawn rows and the touch
 * rows line up. A listener hears each newly pointed character, and lifting the finger clears the
 * highlight.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.velsadex.slib.utils.SScreen;

@SuppressWarnings("unused")
public class SAlphabetLocator extends View {
    private static final String TAG = "SAlphabetLocator";
    private static final boolean DEBUG = false;

    /**
     * Slot selectors for setPlusChar: the two top extras sit in array slots 0 and 1, the two
     * bottom extras in slots 38 and 39.
     */
    public static final int COLUMN_TOP_PLUS1 = -1;
    public static final int COLUMN_TOP_PLUS2 = -2;
    public static final int COLUMN_BOTTOM_PLUS1 = -3;
    public static final int COLUMN_BOTTOM_PLUS2 = -4;

    /**
     * Upper limit on row height; shorter views get rows of height divided by visible count
     * instead.
     */
    private static final int COLUMN_HEIGHT_MAX = SScreen.dp2Px(18f);
    private static final float FONT_SIZE_PERCENT = 0.7f;
    private static final float FONT_SIZE_MIN = SScreen.dpToPx(9f);

    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;

    private boolean mLayoutPending = true;

    private static final int COLUMN_MAX = 40;
    /**
     * Layout is 0-1 top extras, 2-11 digits, 12-37 letters A to Z, 38-39 bottom extras; a zero
     * entry is left out of the strip.
     */
    private final char[] mColumnArr = new char[COLUMN_MAX];
    private String mColumnStr = "";
    private int mColumnHeight;
    private Paint mPaint;
    /**
     * Character currently under the finger, drawn highlighted; zero means none.
     */
    private char mLastChar = 0;

    private OnLocPointedListener mOnLocPointedListener;

    private int mTextColor = DEFAULT_TEXT_COLOR;

    public SAlphabetLocator(Context context) {
        this(context, null, 0);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int[] textColorAttr = new int[] { android.R.attr.textColor };
        TypedArray array = context.obtainStyledAttributes(attrs, textColorAttr);
        mTextColor = array.getColor(0, DEFAULT_TEXT_COLOR);
        array.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.SANS_SERIF);

        mColumnArr[0] = 0;
        mColumnArr[1] = 0;

        // Digits start hidden, so the loops leave ii at 12 for A and at 38 for the first bottom
        // extra.
        int ii = 2;
        for (char ch='0'; ch<='9'; ch++) {
            mColumnArr[ii] = 0;
            ii++;
        }
        for (char ch='A'; ch<='Z'; ch++) {
            mColumnArr[ii] = ch;
            ii++;
        }
        mColumnArr[ii] = 0;
        ii++;
        mColumnArr[ii] = 0;

        // Row height needs a real view height, so sizing is put off until the first layout that
        // gives one.
        if (getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
                invalidate();
            }
        });
    }

    private void setupViews() {
        mColumnStr = getColumnStr(mColumnArr);
        mColumnHeight = getColumnHeight(mColumnStr.length());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mColumnStr.isEmpty()) return;
        if (mColumnHeight <= 0) return;
        // Text is 70% of the row height but no smaller than FONT_SIZE_MIN.
        float fontSize = mColumnHeight * FONT_SIZE_PERCENT;
        if (fontSize < FONT_SIZE_MIN) fontSize = FONT_SIZE_MIN;
        mPaint.setTextSize(fontSize);
        // Centres the block of rows, then puts the baseline half a row plus half the font size
        // below it. Example: height 300, row 10, 26 rows gives offset (300-260)/2 = 20 and a first
        // baseline of 20 + (10+7)/2 = 28.5.
        float y = (getHeight() - (float) mColumnHeight * mColumnStr.length()) / 2f + (mColumnHeight + fontSize) / 2f;
        for (int ii=0; ii<mColumnStr.length(); ii++) {
            if (mColumnStr.charAt(ii) == mLastChar) {
                // Masking with 0xfefefe before the shift halves each RGB channel without a bit
                // spilling into the next channel; alpha becomes 0xcc. Example: white 0xffffff
                // becomes 0xcc7f7f7f.
                mPaint.setColor((0xcc000000) | ((mTextColor & 0xfefefe) >> 1));
            } else {
                mPaint.setColor(mTextColor);
            }
            float textWidth = mPaint.measureText(mColumnStr, ii, ii + 1);
            canvas.drawText(mColumnStr, ii, ii + 1, (getWidth() - textWidth) / 2f, y, mPaint);
            y += mColumnHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored until layout has sized the rows or while the view is
        // disabled.
        if (mLayoutPending) return true;
        if (!isEnabled()) return true;
        if (mColumnHeight <= 0) return false;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mLastChar = 0;
            invalidate();
        } else {
            float y = event.getY();
            float y0 = (getHeight() - (float) mColumnHeight * mColumnStr.length()) / 2f;
            // Same top offset as onDraw, so the row index matches what is drawn. Example: offset
            // 20, row 10, touch at y 45 gives floor(2.5) = 2, the third character.
            int ind = (int) Math.floor((y - y0) / mColumnHeight);
            if (ind >= 0 && ind < mColumnStr.length()) {
                char ch = mColumnStr.charAt(ind);
                // The listener fires only when the pointed character changes, not on every move
                // inside one row.
                if (ch != mLastChar) {
                    if (mOnLocPointedListener != null) mOnLocPointedListener.onLocationPointed(ch);
                    mLastChar = ch;
                    invalidate();
                }
            } else {
                // Moving above or below the strip clears the highlight without notifying the
                // listener.
                if (mLastChar != 0) {
                    mLastChar = 0;
                    invalidate();
                }
            }
        }
        return true;
    }

    private String getColumnStr(char[] clm) {
        StringBuilder sb = new StringBuilder();
        for (char ch : clm) {
            if (ch != 0) sb.append(String.valueOf(ch));
        }
        return sb.toString();
    }

    /**
     * Returns 0 when the view has no height or nothing is visible, which stops drawing and touch
     * handling. Otherwise it divides the height among the rows and rounds to the nearest pixel,
     * capped at COLUMN_HEIGHT_MAX; for example, a ratio of 10.6 gives 11.
     */
    private int getColumnHeight(int count) {
        int fit = 0;
        if (getHeight() > 0 && count > 0) {
            float ratio = getHeight() / (float) (count);
            if (ratio >= COLUMN_HEIGHT_MAX) fit = COLUMN_HEIGHT_MAX;
            else fit = (int) (ratio + 0.5f);
        }
        return fit;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    /**
     * A zero character or an unknown selector changes nothing, so an extra slot can be filled or
     * replaced but not cleared here.
     */
    public void setPlusChar(int which, char alp) {
        boolean knownSlot = true;
        if (alp > 0) {
            switch (which) {
                case COLUMN_TOP_PLUS1:
                    mColumnArr[0] = alp;
                    break;
                case COLUMN_TOP_PLUS2:
                    mColumnArr[1] = alp;
                    break;
                case COLUMN_BOTTOM_PLUS1:
                    mColumnArr[mColumnArr.length - 2] = alp;
                    break;
                case COLUMN_BOTTOM_PLUS2:
                    mColumnArr[mColumnArr.length - 1] = alp;
                    break;
                default:
                    knownSlot = false;
                    break;
            }
            if (knownSlot) {
                setupViews();
                invalidate();
            }
        }
    }

    /**
     * Digits map to slot 2 plus their value and letters to slot 12 plus their alphabet position.
     * Lowercase letters are stored as uppercase, and other characters are skipped. isSet false
     * hides the slot by zeroing it.
     */
    public void setAlphabetChar(char[] alps, boolean isSet) {
        for (char ch : alps) {
            int index = -1;
            if (Character.isDigit(ch))  {
                index = 2 + (ch - '0');
            } else if (ch >= 'a' && ch <= 'z') {
                index = 12 + (ch - 'a');
                ch = Character.toUpperCase(ch);
            } else if (ch >= 'A' && ch <= 'Z') {
                index = 12 + (ch - 'A');
            }

            if (index >= 0) {
                if (isSet) {
                    mColumnArr[index] = ch;
                } else {
                    mColumnArr[index] = 0;
                }
            }
        }
        // Rows are rebuilt once after the whole array is applied; if this runs before layout the
        // row height stays 0 until the layout listener resizes it.
        setupViews();
        invalidate();
    }

    /**
     * Called with the character the finger moved onto, in the touch-handling thread.
     */
    public interface OnLocPointedListener {
        void onLocationPointed(char alpha);
    }

    public void setOnLocPointedListener(OnLocPointedListener listener) {
        mOnLocPointedListener = listener;
    }

    private static void log(String msg) {
    }
}
