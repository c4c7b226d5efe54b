package com.velsadex.slib.activity.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImageClipActivity;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;

/**
 * Picks pictures from the device: the list fragment shows the folders and the grid, a tap
 * previews the picture (SGalleryReviewFragment) and the clip fragment crops it to the clip
 * shape. Result 1 carries the clipped file's path in EXTRA_RESULT_CLIP, or, for a multiple
 * pick, the picked uris in EXTRA_RESULT_SELECTED; result 2 means cancelled.
 */
public class SGalleryActivity extends SActivityBase {
    private static final String TAG = "SGalleryActivity";
    private static final boolean DEBUG = false;

    /**
     * Same key as SImageClipActivity, so a caller reads the clip path with one key from either
     * screen.
     */
    public static final String EXTRA_RESULT_CLIP = SImageClipActivity.EXTRA_RESULT_CLIP;
    public static final String EXTRA_RESULT_SELECTED = "EXTRA_RESULT_SELECTED";

    private static final String EXTRA_SEL_MAX = "EXTRA_SEL_MAX";
    private static final String EXTRA_SELECTED = "EXTRA_SELECTED";
    private static final String EXTRA_CLIP_SUFFIX = "EXTRA_CLIP_SUFFIX";
    private static final String EXTRA_CLIP_SHAPE = "EXTRA_CLIP_SHAPE";
    private static final String EXTRA_CLIP_W = "EXTRA_CLIP_W";
    private static final String EXTRA_CLIP_H = "EXTRA_CLIP_H";
    private static final String EXTRA_CLIP_R = "EXTRA_CLIP_R";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";

    /**
     * Returned by getGridNum for the grid fragment.
     */
    private static final int GRID_NUM = 4;

    /**
     * The picture the user tapped, shared by the list, preview and clip fragments.
     */
    public static class MediaInfoViewModel extends ViewModel {
        private final MutableLiveData<SMediaInfo> mMediaInfoData = new MutableLiveData<>();

        public void setMediaInfo(SMediaInfo info) {
            // setValue must run on the main thread. Observers get the new picture when they are
            // active.
            mMediaInfoData.setValue(info);
        }

        public LiveData<SMediaInfo> getMediaInfoData() {
            return mMediaInfoData;
        }
    }

    private int mSelMax;
    /**
     * Null when the intent carries no EXTRA_SELECTED.
     */
    private String[] mSelectedArr;
    private String mClipSuffix = "";
    private int mClipShape = SImageClipActivity.SHAPE_CIRCLE;
    private float mClipW;
    private float mClipH;
    private float mClipR;
    private String mClipNote;
    /**
     * Set by the fragments through setCurPos. Here it is only logged.
     */
    private int mCurPos;
    private SMediaLibView mMediaLibView;

    /**
     * selMax 0 or 1 picks one picture to clip, more picks up to that many; clipSuffix is added to
     * the clipped file's name; clipShape is one of SImageClipActivity.SHAPE_*; clipW and clipH
     * give the clip's aspect ratio and clipR the clipped picture's width in pixels (each 256 when
     * not positive); clipNote is shown under the clip frame.
     */
    public static void startActivityForResult(SActivityBase host, int selMax, String clipSuffix,
                                              int clipShape, int clipW, int clipH, int clipR,
                                              String clipNote, SResultCallback callback) {
        // With a null host nothing starts and the callback is never called.
        if (host == null) return;
        Intent it = new Intent(host, SGalleryActivity.class);
        it.putExtra(EXTRA_SEL_MAX, selMax);
        it.putExtra(EXTRA_CLIP_SUFFIX, clipSuffix);
        it.putExtra(EXTRA_CLIP_SHAPE, clipShape);
        // The sizes go in as floats because parseIntentExtra reads them with getFloat. An int
        // extra would be read as the default instead.
        it.putExtra(EXTRA_CLIP_W, (float) clipW);
        it.putExtra(EXTRA_CLIP_H, (float) clipH);
        it.putExtra(EXTRA_CLIP_R, (float) clipR);
        // With no note the key is left out, so mClipNote stays null and the note view stays
        // hidden.
        if (clipNote != null)
            it.putExtra(EXTRA_CLIP_NOTE, clipNote);
        host.startActivityForResult(it, callback);
    }

    public void setMediaLibView(SMediaLibView mediaLibView) {
        mMediaLibView = mediaLibView;
    }

    public int getGridNum() {
        return GRID_NUM;
    }

    public String[] getSelectedArr() {
        return mSelectedArr;
    }

    public int getSelMax() {
        return mSelMax;
    }

    public void setCurPos(int pos) {
        mCurPos = pos;
    }

    public String getClipSuffix() {
        return mClipSuffix;
    }

    public int getClipShape() {
        return mClipShape;
    }

    public float getClipW() {
        return mClipW;
    }

    public float getClipH() {
        return mClipH;
    }

    public float getClipR() {
        return mClipR;
    }

    public String getClipNote() {
        return mClipNote;
    }

    /**
     * Shows a new fragment of the class in place of the current one; the note under the clip
     * frame shows only with the clip fragment.
     */
    public void startFragment(Class<? extends Fragment> cls) {
        log("startFragment " + cls.getSimpleName() + " pos " + mCurPos);
        // The fragment is tagged with its class name. The replace is not added to the back stack,
        // so the fragment manager holds no earlier fragment to return to.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.slib_aga_lay_fragment, cls, null, cls.getName())
                .commit();
        // This runs at once, while the commit itself takes effect later on the main thread.
        findViewById(R.id.tv_note).setVisibility(cls == SGalleryClipFragment.class && mClipNote != null
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the pick with the pictures selected in the grid.
     */
    public void confirm() {
        // With no grid view set, confirming returns result 1 with an empty array, not a cancel.
        ArrayList<Uri> uriList = mMediaLibView == null ? new ArrayList<>() : mMediaLibView.getSelectedItems();
        // The uris are sent as strings; with two pictures picked, the result is a two-element
        // String array.
        String[] arr = new String[uriList.size()];
        for (int i = 0; i < arr.length; i++)
            arr[i] = uriList.get(i).toString();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_SELECTED, arr);
        setResult(RESULT_CODE_OK, intent);
        finish();
    }

    /**
     * Ends the pick with the clipped picture's file.
     */
    public void confirm(String clipPath) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_CLIP, clipPath);
        setResult(RESULT_CODE_OK, intent);
        finish();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;
        // Missing keys fall back to the defaults given here.
        mSelMax = bundle.getInt(EXTRA_SEL_MAX, 0);
        mSelectedArr = bundle.getStringArray(EXTRA_SELECTED);
        mClipSuffix = bundle.getString(EXTRA_CLIP_SUFFIX, "");
        mClipShape = bundle.getInt(EXTRA_CLIP_SHAPE, SImageClipActivity.SHAPE_CIRCLE);
        mClipW = bundle.getFloat(EXTRA_CLIP_W, SImageClipActivity.DEF_CLIP_SIZE);
        mClipH = bundle.getFloat(EXTRA_CLIP_H, SImageClipActivity.DEF_CLIP_SIZE);
        mClipR = bundle.getFloat(EXTRA_CLIP_R, SImageClipActivity.DEF_CLIP_SIZE);
        mClipNote = bundle.getString(EXTRA_CLIP_NOTE, null);
        // Same rule as SImageClipActivity: a size that is not positive becomes 256.
        if (mClipW <= 0) mClipW = SImageClipActivity.DEF_CLIP_SIZE;
        if (mClipH <= 0) mClipH = SImageClipActivity.DEF_CLIP_SIZE;
        if (mClipR <= 0) mClipR = SImageClipActivity.DEF_CLIP_SIZE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_aga_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_gallery, R.id.slib_aga_main_view);

        parseIntentExtra();
        // Cancelled until a pick is confirmed.
        setResult(RESULT_CODE_CANCEL);

        // The grid reads the library on every resume, so it fills once the user allows reading.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Asked on every create while the permission is not granted. The answer is not handled
        // here.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_PERMISSION);

        // After a recreation the fragment manager brings back the fragment that was shown, so
        // adding the list again would stack a second fragment.
        if (savedInstanceState == null)
            startFragment(SGalleryListFragment.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: " + msg);
        }
    }
}
