/*
 * Shows one chosen gallery image inside a clip frame and lets the user rotate it, confirm the clip
 * or go back to the review screen. onCreateView builds the views and wires their click handlers.
 * onStart observes the shared media-info view model from the host activity, and each new value is
 * stored in mMediaInfo and drawn by update(); onResume also calls update(). The clip shape, size,
 * radius, file suffix and note all come from the host SGalleryActivity, and confirming saves the
 * clipped bitmap to a private PNG whose path is handed back to that activity.
 */
package com.velsadex.slib.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

import java.io.InputStream;

public class SGalleryClipFragment extends Fragment {
    private static final String TAG = "SGalleryClipFragment";
    private static final boolean DEBUG = false;

    /**
     * Confirm and cancel buttons slide out to opposite sides; mConfirmButtonHid records which
     * state they are in so a tap on the clip frame can toggle them.
     */
    private SImageButton mSibConfirm;
    private SImageButton mSibCancel;
    private SClipFrame mScfClip;
    /**
     * Set only by the view-model observer; while it is null, update() does nothing and confirm is
     * ignored.
     */
    private SMediaInfo mMediaInfo;
    private boolean mConfirmButtonHid;

    /**
     * Needs the host to be an SGalleryActivity, because the cast would fail otherwise; with no
     * activity attached, no listeners are set at all.
     */
    private void setupViews(View root) {
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null) return;

        mSibConfirm = root.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(v -> {
            if (mMediaInfo == null) return;

            Bitmap bitmap = mScfClip.getBitmap();
            String fileName = mMediaInfo.name;
            log("fileName " + fileName);
            // The saved name is the media name plus the activity's clip suffix and ".png", so
            // clipping the same image twice with the same suffix targets the same path.
            String filePath = SFileManager.getPrivateImagePath(activity, fileName + activity.getClipSuffix() + ".png");
            log("filePath " + filePath);
            int res = SFileManager.saveImageFile(filePath, bitmap, 90, true);
            log("saveImageFile res " + res);

            // Only a saved clip is passed on; after a failed save the clip screen stays.
            if (res == 0) activity.confirm(filePath);
        });

        mSibCancel = root.findViewById(R.id.sib_cancel);
        mSibCancel.setOnClickListener(v -> activity.startFragment(SGalleryReviewFragment.class));

        View sibRotate = root.findViewById(R.id.sib_rotate);
        sibRotate.setOnClickListener(v -> {
            if (mScfClip != null) mScfClip.rotate(90);
        });

        // Buttons start hidden here and are shown again by update() once media info arrives.
        mScfClip = root.findViewById(R.id.scf_img_clip);
        mScfClip.setOnClickListener(v -> {
            if (mConfirmButtonHid) {
                mConfirmButtonHid = false;
                mSibConfirm.show();
                mSibCancel.show();
            } else {
                mConfirmButtonHid = true;
                mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
                mSibCancel.hide(SSidePanelInterface.HideDirection.START);
            }
        });

        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }

    /**
     * Reads the clip settings from the activity, decodes the image at mMediaInfo.uri and passes it
     * to the clip frame, then sets the optional note and shows both buttons.
     */
    private void update() {
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null || mMediaInfo == null) return;
        int clipShape = activity.getClipShape();
        float clipW = activity.getClipW();
        float clipH = activity.getClipH();
        float clipR = activity.getClipR();
        try (InputStream in = activity.getContentResolver().openInputStream(mMediaInfo.uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The frame gets the height-to-width ratio, not the raw sizes; for example, clipW 300
            // and clipH 200 give 0.667.
            mScfClip.setup(bitmap, clipShape, clipH / clipW, clipR);
        } catch (Exception e) {
            log("Exception: " + e);
        }
        String note = activity.getClipNote();
        if (note != null) {
            // The note view is looked up in the activity's layout rather than this fragment's
            // root.
            TextView tvNote = activity.findViewById(R.id.tv_note);
            tvNote.setText(note);
        }
        mConfirmButtonHid = false;
        mSibConfirm.show();
        mSibCancel.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) log("onCreateView");
        View root = inflater.inflate(R.layout.slib_fragment_gallery_clip, container, false);
        setupViews(root);
        return root;
    }

    @Override
    public void onPause() {
        if (DEBUG) log("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();
        update();
    }

    @Override
    public void onStart() {
        if (DEBUG) log("onStart");
        super.onStart();
        SGalleryActivity.MediaInfoViewModel mediaInfoViewModel =
                new ViewModelProvider(requireActivity()).get(SGalleryActivity.MediaInfoViewModel.class);
        // Observing with the view lifecycle owner ties the observer to this fragment's view, so
        // updates stop once the view is destroyed.
        mediaInfoViewModel.getMediaInfoData().observe(getViewLifecycleOwner(), mediaInfo -> {
            mMediaInfo = mediaInfo;
            update();
        });
    }

    /**
     * Logs only when DEBUG is true, with the current time in milliseconds as a prefix.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: " + msg);
        }
    }
}
