/*
 * A popup bubble that shows a user account's VIP name, its validity period and a logo picked by
 * donor status, anchored to a given view. Callers pass the account through show(SUserAcc, View),
 * which stores it and then shows the bubble with zero extra offset. Each time the bubble is about
 * to appear, goingToShow attaches the tap listener and refills the views from the stored account.
 * Taps are forwarded to the EventHandler set by setEventHandler, if any.
 */
package com.velsadex.slib.account;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class SMemberInfoBubble extends SBubbleBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMemberInfoBubble";

    /**
     * Horizontal gap in dp, converted to pixels and added to the caller's X offset on every show.
     */
    private static final int GAP_X_IN_DP = 30;

    private SUserAcc mUserAcc;
    private EventHandler mEventHandler;

    public SMemberInfoBubble(Context context) {
        this(context, null);
    }

    public SMemberInfoBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMemberInfoBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SMemberInfoBubble(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The listener reads mEventHandler when a tap happens, so a handler set after the bubble is
     * shown still receives taps. Calling this on each show replaces the previous listener rather
     * than stacking listeners.
     */
    private void bodyInit() {
        setOnClickListener(v -> {
            if (mEventHandler != null)
                mEventHandler.onClick();
        });
    }

    /**
     * With no account stored, the views keep whatever they last showed, or the layout's defaults.
     */
    private void bodyUpdate() {
        if (mUserAcc == null)
            return;

        ((TextView) findViewById(R.id.slib_mib_tv_name)).setText(mUserAcc.vipName(getContext()));
        ((TextView) findViewById(R.id.slib_mib_tv_time)).setText(mUserAcc.getVipValidityPeriodStr(getContext()));
        ((ImageView) findViewById(R.id.slib_mib_siv_logo)).setImageResource(mUserAcc.isDonor() ?
                R.drawable.img_pay_donate_logo : R.drawable.img_pay_vip_logo);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getItemLayout() {
        return R.layout.slib_lay_member_info_bubble;
    }

    /**
     * Fixed body size of 210 by 80 dp, converted to pixels.
     */
    @Override
    public BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        params.width = SScreen.dp2Px(210);
        params.height = SScreen.dp2Px(80);
        return params;
    }

    @Override
    public void goingToShow() {
        // The listener is attached first, then the views are filled from mUserAcc.
        bodyInit();
        bodyUpdate();
    }

    @Override
    public void goingToHide() {
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void show(SUserAcc userAcc, View view) {
        // The account must be stored before showing, because goingToShow reads it to fill the
        // views.
        mUserAcc = userAcc;
        show(view, 0, 0);
    }

    @Override
    public void show(View view, float offsetDX, float offsetDY) {
        // The gap is converted to pixels and the caller's offset is added to it unchanged. For
        // example, an offsetDX of 10 gives dpToPx(30) + 10.
        super.show(view, SScreen.dpToPx(GAP_X_IN_DP) + offsetDX, offsetDY);
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }

    public interface EventHandler {
        void onClick();
    }
}
