/*
 * Previews the picture picked in the gallery grid, reading it from the activity-scoped
 * MediaInfoViewModel that the gallery fragments share. onCreateView wires back and confirm to
 * SGalleryActivity.startFragment, which returns to the list or moves on to the clip fragment.
 * onStart observes the view model and loads each picture into the ImageView with Glide.
 */
package com.velsadex.slib.activity.gallery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;

/**
 * Shows the picture tapped in the grid; back returns to the grid and confirm goes on to clip it.
 */
public class SGalleryReviewFragment extends Fragment {
    private static final String TAG = "SGalleryReviewFragment";
    private static final boolean DEBUG = false;

    private ImageView mIvReview;

    private void setupViews(View root) {
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        // When the fragment is not attached, the buttons stay unwired and mIvReview stays null, so
        // update does nothing.
        if (activity == null) return;

        mIvReview = root.findViewById(R.id.iv_review);
        root.findViewById(R.id.sib_back).setOnClickListener(v -> activity.startFragment(SGalleryListFragment.class));
        root.findViewById(R.id.sib_confirm).setOnClickListener(v -> activity.startFragment(SGalleryClipFragment.class));
    }

    private void update(SMediaInfo mediaInfo) {
        // Ignores an empty value or a view that was never found.
        if (mediaInfo == null || mIvReview == null) return;
        try {
            Glide.with(this).load(mediaInfo.uri).into(mIvReview);
        } catch (Exception e) {
            log("Glide Exception: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.slib_fragment_gallery_review, container, false);
        setupViews(root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // requireActivity() scopes the view model to the activity, so this is the same instance
        // the grid filled, and LiveData hands the current picture to the new observer at once.
        SGalleryActivity.MediaInfoViewModel mediaInfoViewModel =
                new ViewModelProvider(requireActivity()).get(SGalleryActivity.MediaInfoViewModel.class);
        mediaInfoViewModel.getMediaInfoData().observe(getViewLifecycleOwner(), this::update);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: " + msg);
        }
    }
}
