/*
 * Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: the screen
 * that shows a full-screen ad, a plain text "Ad". A tap or back closes it. It must be declared in
 * the manifest, as the SDK's own ad screens are.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class StandInAdActivity extends Activity {
    private TTFullScreenVideoAd mAd;
    private boolean mShown = false;
    private boolean mClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAd = TTFullScreenVideoAd.sShowing;
        if (mAd == null) {
            mClosed = true;
            finish();
            return;
        }
        TextView tv = new TextView(this);
        tv.setText("Ad");
        tv.setTextSize(32);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(v -> close());
        setContentView(tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mShown && !mClosed) {
            mShown = true;
            mAd.onScreenShown();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }

    private void close() {
        if (mClosed) return;
        mClosed = true;
        finish();
        mAd.onScreenClosed();
    }
}
