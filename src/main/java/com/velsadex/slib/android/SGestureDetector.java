package com.velsadex.slib.android;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture helpers for custom views.
 */
public class SGestureDetector {
    public interface OnSingleClickListener {
        /**
         * x and y are in the view's own coordinates.
         */
        void onSingleClick(View v, float x, float y);
    }

    /**
     * Feed it the view's touch events; it reports a single tap with where it happened.
     */
    public static class Helper {
        private final View mView;
        private final GestureDetector mDetector;
        private OnSingleClickListener mOnSingleClickListener;

        public Helper(View view) {
            mView = view;
            // view must not be null; its context is read here.
            mDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claims the gesture, so the rest of it reaches the detector.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Fires on the finger lift of a tap, without waiting to rule out a double tap.
                    // With no listener set, the tap is still consumed.
                    if (mOnSingleClickListener != null) {
                        mOnSingleClickListener.onSingleClick(mView, e.getX(), e.getY());
                    }
                    return true;
                }
            });
        }

        public void setOnSingleClickListener(OnSingleClickListener l) {
            mOnSingleClickListener = l;
        }

        /**
         * Pass every touch event of the view, starting with the down, or no tap is reported.
         */
        public boolean onTouchEvent(MotionEvent event) {
            return mDetector.onTouchEvent(event);
        }
    }
}
