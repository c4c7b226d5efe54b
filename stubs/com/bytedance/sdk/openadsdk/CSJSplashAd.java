/*
 * Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: a loaded
 * splash ad. Its view is a plain full-size text "Ad"; once it is on screen the listener hears
 * show, and close after a few seconds (count-down over) or at once when it is tapped (skip).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.MediationAdManager;

public class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private static final int CLOSE_TYPE_SKIP = 1;
    private static final int CLOSE_TYPE_COUNT_DOWN_OVER = 2;
    private static final long SHOW_MS = 3000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCountDownOver = () -> close(CLOSE_TYPE_COUNT_DOWN_OVER);
    private final MediationAdManager mMediationManager = new MediationAdManager(this::destroy);
    private SplashAdListener mListener;
    private TextView mView;
    private boolean mShown = false;
    private boolean mClosed = false;

    CSJSplashAd(Context context) {
        mContext = context;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        mListener = listener;
    }

    public MediationAdManager getMediationManager() {
        return mMediationManager;
    }

    public View getSplashView() {
        if (mView == null) {
            mView = new TextView(mContext);
            mView.setText("Ad");
            mView.setTextSize(32);
            mView.setTextColor(Color.BLACK);
            mView.setBackgroundColor(Color.WHITE);
            mView.setGravity(Gravity.CENTER);
            mView.setOnClickListener(v -> close(CLOSE_TYPE_SKIP));
            mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (mShown || mClosed) return;
                    mShown = true;
                    if (mListener != null) mListener.onSplashAdShow(CSJSplashAd.this);
                    mHandler.postDelayed(mCountDownOver, SHOW_MS);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return mView;
    }

    private void close(int closeType) {
        if (mClosed) return;
        mClosed = true;
        mHandler.removeCallbacks(mCountDownOver);
        if (mListener != null) mListener.onSplashAdClose(this, closeType);
    }

    private void destroy() {
        mClosed = true;
        mHandler.removeCallbacks(mCountDownOver);
        mListener = null;
    }
}
