/*
 * Activity that lets the user crop an image to a rectangle, rounded rectangle or circle and
 * returns the saved crop's path. The image comes from a local image named in the launch intent, or
 * from the gallery when that name yields no URI; prepareGallery is given the temp name clip_src
 * and a callback into onLocImgSaved, which turns the file name into a URI. Each update decodes the
 * image into the SClipFrame and slides the info pad in or out depending on whether the frame is
 * ready. Confirming saves the frame's bitmap on a save task and finishes with the path under
 * EXTRA_RESULT_CLIP; the static starters build the intent from an activity or dialog parent.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.ExceptionText;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;

import java.io.File;
import java.io.InputStream;

public class SImageClipActivity extends SActivityBase {
    private static final String TAG = "SImageClipActivity";
    private static final boolean DEBUG = false;

    /**
     * Fallback for width, height and radius when an extra is missing or not positive; only the
     * height/width ratio and the radius reach the frame, so the defaults give a ratio of 256/256 =
     * 1.
     */
    public static final float DEF_CLIP_SIZE = 256;
    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    private static final String TEMP_SRC_FILE_NAME = "clip_src";

    public static final String EXTRA_RESULT_CLIP = "EXTRA_RESULT_CLIP";

    private static final String EXTRA_SRC_IMG = "EXTRA_SRC_IMG";
    private static final String EXTRA_CLIP_SHAPE = "EXTRA_CLIP_SHAPE";
    private static final String EXTRA_CLIP_W = "EXTRA_CLIP_W";
    private static final String EXTRA_CLIP_H = "EXTRA_CLIP_H";
    private static final String EXTRA_CLIP_R = "EXTRA_CLIP_R";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";

    /**
     * Lets onResume open the gallery only on the first resume without a source; later resumes,
     * such as the one after returning from the gallery, call update instead.
     */
    private boolean mFirstEnter = true;
    private String mSrcImg;
    private Uri mUri;
    private int mClipShape = SHAPE_CIRCLE;
    private float mClipW;
    private float mClipH;
    private float mClipR;
    private String mClipNote = "";
    private SClipFrame mScfClip;
    /**
     * Starts true, so a first updateInfoPad with a not-ready frame animates the pad away, while a
     * first show returns at once.
     */
    private boolean mInfoPadShowing = true;
    /**
     * The single pad animation in flight; a new show or hide cancels it first, onDestroy cancels
     * it, and its listeners clear it when it ends.
     */
    private ObjectAnimator mAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_ica_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        setContentView(R.layout.slib_activity_image_clip, R.id.slib_ica_main_view);

        // The source image is looked up before this screen's onStart gives the image manager its
        // context, which it has not yet when this is the first screen started.
        SImageManager.getInstance().onStart(this);
        parseIntentExtra();

        View v = findViewById(R.id.slib_ica_lay_gallery);
        // No resolvable source image: the gallery button is shown and the picked image reaches the
        // frame through onLocImgSaved.
        if (mUri == null) {
            SImageManager.getInstance().prepareGallery(this, false,
                    TEMP_SRC_FILE_NAME, srcLocFileName -> {
                        onLocImgSaved(srcLocFileName);
                    });
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(v1 -> {
                SImageManager.getInstance().goGallery(SImageClipActivity.this);
            });
        } else {
            v.setVisibility(View.GONE);
        }

        mScfClip = findViewById(R.id.slib_ica_scf_clip);

        // Giving the pad a click listener makes it clickable, so taps on it are consumed there
        // instead of passing to views underneath.
        findViewById(R.id.slib_ica_lay_info_pad).setOnClickListener(v1 -> {
        });

        findViewById(R.id.slib_ica_sib_back).setOnClickListener(v1 -> cancel());
        findViewById(R.id.slib_ica_sib_rotate).setOnClickListener(v1 -> mScfClip.rotate(90));

        findViewById(R.id.slib_ica_lay_sel_ok).setOnClickListener(v1 -> {
            selOk();
        });

        // Cancel is the default result, so leaving by any path other than a successful save
        // reports cancel; only selOk replaces it.
        setResult(RESULT_CODE_CANCEL);

        mFirstEnter = true;
    }

    @Override
    public void onDestroy() {
        if (mAnim != null && mAnim.isRunning())
            mAnim.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        log("onResume");

        if (isOnResumeFinished)
            return;
        // With no source, the first resume opens the gallery and clears the flag, so the resume
        // after coming back runs update; with a source, the first resume goes straight to update.
        if (mFirstEnter && mUri == null) {
            mFirstEnter = false;
            SImageManager.getInstance().goGallery(this);
        } else {
            update();
        }
    }

    private void update() {
        updateClipFrame();
        updateInfoPad();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSrcImg = bundle.getString(EXTRA_SRC_IMG, "");
            // The URI is resolved from the name right away, so onCreate already knows whether the
            // gallery path is needed.
            mUri = SImageManager.getInstance().getLocImgUri(mSrcImg);
            mClipShape = bundle.getInt(EXTRA_CLIP_SHAPE, SHAPE_CIRCLE);
            mClipW = bundle.getFloat(EXTRA_CLIP_W, DEF_CLIP_SIZE);
            mClipH = bundle.getFloat(EXTRA_CLIP_H, DEF_CLIP_SIZE);
            mClipR = bundle.getFloat(EXTRA_CLIP_R, DEF_CLIP_SIZE);
            mClipNote = bundle.getString(EXTRA_CLIP_NOTE, "");
            // A zero or negative size from the caller is replaced, e.g. clipW 0 becomes 256.
            if (mClipW <= 0) mClipW = DEF_CLIP_SIZE;
            if (mClipH <= 0) mClipH = DEF_CLIP_SIZE;
            if (mClipR <= 0) mClipR = DEF_CLIP_SIZE;
        }
    }

    private void updateClipFrame() {
        Bitmap b = null;
        if (mUri != null) {
            // The whole image is decoded again on every update; a missing URI or any failure
            // leaves the bitmap null, which is still passed to setup.
            try (InputStream streamSrc = getContentResolver().openInputStream(mUri)) {
                b = BitmapFactory.decodeStream(streamSrc);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                b = null;
            }
        }
        // The frame gets the aspect ratio rather than the sizes, e.g. clipW 200 and clipH 100 give
        // 0.5.
        mScfClip.setup(b, mClipShape, mClipH / mClipW, mClipR);

        if (mClipNote != null) {
            TextView tvNote = findViewById(R.id.slib_ica_tv_note);
            tvNote.setText(mClipNote);
        }
    }

    private void updateInfoPad() {
        View vNote = findViewById(R.id.slib_ica_tv_note);
        // Until the frame is ready, both the note and the pad are hidden.
        if (mScfClip.notReady()) {
            vNote.setVisibility(View.GONE);
            hideInfoPad();
        } else {
            vNote.setVisibility(View.VISIBLE);
            showInfoPad();
        }
    }

    private void showInfoPad() {
        if (mInfoPadShowing)
            return;

        View v = findViewById(R.id.slib_ica_lay_info_pad);
        int h = v.getHeight();
        // Before the first layout pass the height is 0, so the call is retried from the view's
        // queue once it has been measured.
        if (h <= 0) {
            v.post(() -> showInfoPad());
            return;
        }

        if (mAnim != null && mAnim.isRunning())
            mAnim.cancel();

        v.setVisibility(View.VISIBLE);
        // Slides up from one pad height below its resting place to 0.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", h, 0);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag is set as soon as showing starts, so a second show during the animation
                // returns early, while a hide may still cancel it; a cancelled show snaps fully
                // into place before the hide runs from 0.
                mInfoPadShowing = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnim = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                v.setTranslationY(0);
                mInfoPadShowing = true;
                mAnim = null;
            }
        });
        mAnim = anim;
        anim.start();
    }

    private void hideInfoPad() {
        if (!mInfoPadShowing)
            return;

        View v = findViewById(R.id.slib_ica_lay_info_pad);
        int h = v.getHeight();
        if (h <= 0) {
            v.post(() -> hideInfoPad());
            return;
        }

        if (mAnim != null && mAnim.isRunning())
            mAnim.cancel();

        // Slides down by its own height; the view is set to GONE only when the animation ends or
        // is cancelled.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", 0, h);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("hideInfoPad onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.GONE);
                // The flag is cleared only at the end, so a show requested while hiding returns
                // early because the pad still counts as showing.
                mInfoPadShowing = false;
                mAnim = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                v.setTranslationY(h);
                v.setVisibility(View.GONE);
                mInfoPadShowing = false;
                mAnim = null;
            }
        });
        mAnim = anim;
        anim.start();
    }

    private void selOk() {
        String srcLoc = null;
        String dstName;
        // The destination name adds the uptime clock, so each confirm writes a new file, e.g.
        // avatar becomes avatar_clip123456; with no named source, the gallery temp file is marked
        // for deletion.
        if (mSrcImg != null && !mSrcImg.isEmpty()) {
            dstName = mSrcImg + "_clip" + SystemClock.elapsedRealtime();
        } else {
            srcLoc = SImageManager.getInstance().getLocTempFilePath(TEMP_SRC_FILE_NAME);
            dstName = "clip" + SystemClock.elapsedRealtime();
        }
        String dstLoc = SImageManager.getInstance().getLocTempFilePath(dstName);
        String srcDel = srcLoc;
        // Set by the save, read once it has finished.
        boolean[] saved = {false};
        SImageManager.getInstance().startSaveTask(this, () -> {
            // A result of 0 counts as success; any other value leaves saved false.
            int res = SFileManager.saveImageFile(dstLoc, mScfClip.getBitmap(),
                    90, true);
            log(ActivityLogTextFormat.format("saveImageFile res ", res));
            saved[0] = res == 0;
            // The temp source is removed only after a successful save and only in the gallery
            // case, so a failed save keeps the picked image for another try.
            if (res == 0 && srcDel != null) {
                File f = new File(srcDel);
                if (f.isFile() && f.exists()) {
                    try {
                        boolean deleteRes = f.delete();
                        log("Delete " + TEMP_SRC_FILE_NAME + " Result: " + deleteRes);
                    } catch (Exception e) {
                        log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                    }
                }
            }
        }, () -> {
            // A failed save, as with no image picked yet, returns no path and the screen stays.
            if (!saved[0]) return;
            // Runs after the save task, returning the destination path to the caller.
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT_CLIP, dstLoc);
            setResult(RESULT_CODE_OK, intent);
            finish();
        });
    }

    private void cancel() {
        setResult(RESULT_CODE_CANCEL);
        finish();
    }

    private void onLocImgSaved(String locFileName) {
        // The gallery pick is read back from the temp file through its URI, and update loads it
        // into the frame.
        mUri = SImageManager.getInstance().getLocTempUri(locFileName);
        update();
    }

    /**
     * Starts the screen with no source image, so it opens on the gallery.
     */
    public static void startActivityForResult(Object parent, int clipShape, float clipW,
                                              float clipH, float clipR, String clipNote, SResultCallback callback) {
        startActivityForResult(parent, null, clipShape, clipW, clipH, clipR, clipNote, callback);
    }

    public static void startActivityForResult(Object parent, String srcImg, int clipShape,
                                              float clipW, float clipH, float clipR, String clipNote, SResultCallback callback) {
        Context context;
        // Only activity and dialog parents can launch the screen; any other parent returns without
        // starting it or calling the callback.
        if (parent instanceof SActivityBase) {
            context = (SActivityBase) parent;
        } else if (parent instanceof SDialogBase) {
            context = ((SDialogBase) parent).getContext();
        } else {
            return;
        }
        Intent it = new Intent(context, SImageClipActivity.class);
        // An empty or null name is left out, so the activity reads an empty string and takes the
        // gallery path if no URI resolves.
        if (srcImg != null && !srcImg.isEmpty())
            it.putExtra(EXTRA_SRC_IMG, srcImg);
        it.putExtra(EXTRA_CLIP_W, clipW);
        it.putExtra(EXTRA_CLIP_H, clipH);
        it.putExtra(EXTRA_CLIP_R, clipR);
        // Unknown shapes fall back to circle, e.g. 7 becomes SHAPE_CIRCLE.
        switch (clipShape) {
            case SHAPE_RECT:
            case SHAPE_ROUND_RECT:
            case SHAPE_CIRCLE:
                break;
            default:
                clipShape = SHAPE_CIRCLE;
        }
        it.putExtra(EXTRA_CLIP_SHAPE, clipShape);
        if (clipNote != null)
            it.putExtra(EXTRA_CLIP_NOTE, clipNote);
        if (parent instanceof SActivityBase) {
            ((SActivityBase) parent).startActivityForResult(it, callback);
        } else {
            ((SDialogBase) parent).startActivityForResult(it, callback);
        }
    }

    private static void log(String msg) {
    }
}
