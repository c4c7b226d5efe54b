/*
 * Builds the cover view on the first open and reuses it afterwards. Open writes the message and
 * attaches the cover to the root when it is detached; close detaches it. The cover is a clickable,
 * dimmed FrameLayout holding a centred dark box with an indeterminate spinner above the message.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;

/**
 * A "please wait" cover over a screen while a request runs: a spinner and a message on a dimmed
 * layer that takes the touches. open() adds it to the root given at construction, close() removes
 * it. Style STYLE_COVER is the only style.
 */
public class SWaitingWindow {
    public static final int STYLE_COVER = 1;

    private final ViewGroup mRoot;
    private final int mStyle;
    private View mCover;
    private TextView mMsgView;

    public SWaitingWindow(ViewGroup root, int style) {
        mRoot = root;
        mStyle = style;
    }

    public void open(SActivityBase activity, String msg) {
        // With no root, no activity or a finishing activity, nothing is shown.
        if (mRoot == null || activity == null || activity.isFinishing()) return;
        if (mCover == null) mCover = build(activity);
        // mMsgView is only assigned inside build, so the text is set after the cover exists.
        mMsgView.setText(msg);
        // Attaching only when detached lets repeated opens just update the text; adding a view
        // that already has a parent would throw.
        if (mCover.getParent() == null) {
            mRoot.addView(mCover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Keeps the cover above siblings added to the root after it.
        mCover.bringToFront();
    }

    public void close() {
        // Closing when never opened or already closed does nothing.
        if (mCover != null && mCover.getParent() != null) mRoot.removeView(mCover);
    }

    private View build(Context context) {
        FrameLayout cover = new FrameLayout(context);
        // Any other style leaves the layer transparent, though it still takes the touches.
        cover.setBackgroundColor(mStyle == STYLE_COVER ? 0x66000000 : Color.TRANSPARENT);
        // Clickable so taps stop at the cover instead of reaching the views under it.
        cover.setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 16dp in pixels, e.g. 32px at density 2.
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(0xDD222222);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        box.addView(spinner);

        mMsgView = new TextView(context);
        mMsgView.setTextColor(Color.WHITE);
        mMsgView.setGravity(Gravity.CENTER);
        box.addView(mMsgView);

        cover.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return cover;
    }
}
