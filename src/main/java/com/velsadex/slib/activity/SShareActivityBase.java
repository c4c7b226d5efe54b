/*
 * Base for a share screen that lays out subclass content inside a frame, captures it as an image
 * and sends it through the system share chooser. onCreate inflates getLayoutRes() into the main
 * area. onStart runs load, then update, then sizes the views once the frame has a height, and
 * fills the info text. setupViews stretches the main area so content plus bottom bar and margins
 * fill at least the frame, and sizes the body and background to match. share() hides subclass
 * controls, captures the body view, restores them and hands the saved image to an ACTION_SEND
 * chooser.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBgView;

public abstract class SShareActivityBase extends SActivityBase {
    private static final String TAG = "SShareActivityBase";
    private static final boolean DEBUG = false;

    private static final int BOTTOM_HEIGHT_DP = 60;
    private static final int MARGINS_HEIGHT_DP = 20;

    public interface LoadCallback {
        void loadDone();
    }

    public interface UpdateCallback {
        void updateDone();
    }

    public interface UpdateInfoCallback {
        void doUpdate(String info);
    }

    private boolean mLayoutPending = false;

    /**
     * Static helper that ignores null arguments and starts the intent with no result callback.
     */
    public static void startActivityForResult(SActivityBase activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        activity.startActivityForResult(intent, null);
    }

    public int getLayoutRes() {
        return R.layout.slib_include_share;
    }

    /**
     * Preferred main area height in pixels; 0 or less means the inflated layout's own height is
     * used. setupViews still raises the value to fill the frame.
     */
    public int mainAreaHeight() {
        return 0;
    }

    /**
     * The default load and update report completion at once; an override must call its callback,
     * or sizing and the info text never run.
     */
    public void load(LoadCallback callback) {
        if (callback != null) {
            callback.loadDone();
        }
    }

    public void update(UpdateCallback callback) {
        if (callback != null) {
            callback.updateDone();
        }
    }

    /**
     * The default never calls back, so the info text stays as the layout defines it.
     */
    public void updateInfo(UpdateInfoCallback callback) {
    }

    public abstract void hideBeforeShare();
    public abstract void showAfterShare();

    public void updateBg(ImageView iv) {
    }

    /**
     * Smallest main height that still fills the frame, the same floor setupViews applies; it reads
     * the frame's current height, so it is negative before the first layout.
     */
    final public int mainAreaMinHeight() {
        int frameHeight = findViewById(R.id.slib_sha_lay_frame).getHeight();
        int bottomHeight = SScreen.dp2Px(BOTTOM_HEIGHT_DP);
        int marginsHeight = SScreen.dp2Px(MARGINS_HEIGHT_DP);
        return frameHeight - bottomHeight - marginsHeight;
    }

    private void doUpdateInfo() {
        updateInfo(info -> {
            if (info != null) {
                ((TextView) findViewById(R.id.slib_sha_tv_info)).setText(info);
            }
        });
    }

    private void updateDone() {
        View frameLay = findViewById(R.id.slib_sha_lay_frame);
        // Sizing needs the frame's measured height; if layout has not happened yet, it waits for
        // the first layout pass that yields a height.
        if (frameLay.getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
            frameLay.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // The listener stays attached; mLayoutPending makes it run setupViews once per
                // pending request and ignore later layout changes.
                if (mLayoutPending) {
                    if (frameLay.getHeight() > 0) {
                        mLayoutPending = false;
                        setupViews();
                    }
                }
            });
        }
    }

    private void setupViews() {
        View bodyView = findViewById(R.id.slib_sha_lay_body);
        View frameLay = findViewById(R.id.slib_sha_lay_frame);
        LinearLayout mainLay = findViewById(R.id.slib_sha_lay_main);
        ImageView bgIv = findViewById(R.id.slib_sha_iv_bg);

        int frameHeight = frameLay.getHeight();

        int bottomHeight = SScreen.dp2Px(BOTTOM_HEIGHT_DP);
        int marginsHeight = SScreen.dp2Px(MARGINS_HEIGHT_DP);
        int mainHeight = mainAreaHeight();
        // Worked example: frame 1000 px, dp2Px results 120 and 40, mainAreaHeight 0 and layout
        // height 500; since 500 + 120 + 40 < 1000, main becomes 840, body 960 and background 840.
        // A main height of 900 would be kept as it is.
        if (mainHeight <= 0) {
            mainHeight = mainLay.getHeight();
        }
        ViewGroup.LayoutParams params = mainLay.getLayoutParams();
        if (mainHeight + bottomHeight + marginsHeight < frameHeight) {
            mainHeight = frameHeight - bottomHeight - marginsHeight;
        }
        params.height = mainHeight;
        mainLay.setLayoutParams(params);

        params = bodyView.getLayoutParams();
        // The body covers the main area plus the bottom bar; the margins are left outside it.
        params.height = mainHeight + bottomHeight;
        bodyView.setLayoutParams(params);

        params = bgIv.getLayoutParams();
        params.height = mainHeight;
        bgIv.setLayoutParams(params);

        // Called last so the subclass sees the background at its final height.
        updateBg(bgIv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_share, R.id.slib_sha_main_view);
        findViewById(R.id.slib_sha_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_sha_stb_share).setOnClickListener(v -> share());
        LinearLayout mainLay = findViewById(R.id.slib_sha_lay_main);
        // The subclass layout goes inside the main area, so its height is what setupViews falls
        // back to.
        View.inflate(this, getLayoutRes(), mainLay);
        View bodyLay = findViewById(R.id.slib_sha_lay_body);
        SBgView shadowBg = findViewById(R.id.slib_sha_sbv_shadow);
        // The shadow follows the body view and is released in onDestroy.
        shadowBg.setTarget(bodyLay);
    }

    @Override
    public void onDestroy() {
        ((SBgView) findViewById(R.id.slib_sha_sbv_shadow)).release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The completion of load runs update, whose own completion sizes the views, and fills the
        // info text.
        load(() -> {
            update(this::updateDone);
            doUpdateInfo();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Info is refreshed on every resume as well, so it can change after the user returns to
        // the screen.
        doUpdateInfo();
    }

    public void share() {
        // The capture sits between hide and show, so anything the subclass hides is left out of
        // the image.
        hideBeforeShare();
        Bitmap bitmap = SShare.saveShareViewAsBitmap(this, findViewById(R.id.slib_sha_lay_body));
        showAfterShare();
        SImageManager.getInstance().saveShareImage(this, bitmap, uri -> {
            // If saving yields no uri, no chooser is shown.
            if (uri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.slib_share_image_title)));
            }
        });
    }

    private static void log(String msg) {
    }
}
