/*
 * Shows a grid of media items under a title bar, with a folder list that slides down over the
 * grid. Each resume starts the media loader, and the loaded folders become rows of the folder
 * list, headed by an all-pictures row. Tapping the title opens or closes the folder list, and grid
 * scrolling is off while the list is open. Picking a folder retitles the grid and refreshes it to
 * that folder's path. Tapping an item while the list is closed puts the item into the
 * activity-scoped view model, records its position on the activity and opens the review fragment.
 */
package com.velsadex.slib.activity.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.list.SGalleryFolderListView;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;
import java.util.List;

public class SGalleryListFragment extends Fragment {
    private static final String TAG = "SGalleryListFragment";
    private static final boolean DEBUG = false;

    private SGalleryActivity.MediaInfoViewModel mViewModel;
    private SGalleryFolderListView mFolderSlv;
    private STextView mStvTitle;
    private SMediaLibView mMediaLibView;
    /**
     * Stays true until the first layout pass with a nonzero width, when the folder list is moved
     * to its hidden offset; setupViews sets it again for each new view.
     */
    private boolean mLayoutPending = true;
    /**
     * Read by the click handlers, so that a click made while the list is open only closes it.
     */
    private boolean mFolderShown = false;
    /**
     * Row index in the folder list, where row 0 is the all-pictures row.
     */
    private int mCurFolderIndex = 0;

    /**
     * Kept so that a new slide, or onPause, can cancel a slide still running.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Animates the folder list's translationY over 300 ms and cancels any running slide first, so
     * two slides never fight over the property; with a list 600 px tall, showing runs -600 to 0
     * and hiding runs 0 to -600.
     */
    private void folderAnim(float from, float to) {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        final ArrayList<Animator> animList = new ArrayList<>();

        ObjectAnimator objectAnim = new ObjectAnimator();
        objectAnim.setTarget(mFolderSlv);
        objectAnim.setPropertyName("translationY");
        objectAnim.setFloatValues(from, to);
        animList.add(objectAnim);

        // With tension 1.8 the list passes its target slightly and then settles back.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(1.8f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Starts the loader and asks the grid to refresh to a null path; when loading finishes, a
     * non-null library's folder list goes to setupFolderList, and a null library leaves the rows
     * as they were.
     */
    private void load(SGalleryActivity activity) {
        mMediaLibView.initLoader(activity, "", 1, library -> {
            log("onLoadFinished");
            if (library != null) {
                setupFolderList(library.mediaFolderList);
            }

        });
        mMediaLibView.refreshTo(null);
    }

    /**
     * Opening always slides in from one full height above; closing slides out only while the list
     * is lower than that offset, so the many close calls from touches don't restart a finished
     * hide.
     */
    private void setFolderShown(boolean shown) {
        mFolderShown = shown;
        if (mFolderShown) {
            mMediaLibView.setScrollEnabled(false);
            mStvTitle.setDrawables(0, R.drawable.img_pullup);
            folderAnim(-mFolderSlv.getHeight(), 0);
        }
        else {
            mMediaLibView.setScrollEnabled(true);
            mStvTitle.setDrawables(0, R.drawable.img_pulldown);
            if (mFolderSlv.getTranslationY() > -mFolderSlv.getHeight())
                folderAnim(0, -mFolderSlv.getHeight());
        }
    }

    /**
     * Only folders with at least one item get a row, carrying path, name, item count and first
     * item's uri as cover; folders of 3, 0 and 5 items give rows all(8), first(3), third(5).
     */
    private void setupFolderList(List<SMediaFolderInfo> mediaFolderList) {
        // A null list leaves the current rows and selection untouched.
        if (mediaFolderList == null)
            return;

        log("mediaFolderList " + mediaFolderList.size());

        List<SGalleryFolderListView.ItemData> dataList = new ArrayList<>();
        Uri defUri = null;
        int count = 0;
        for (SMediaFolderInfo info : mediaFolderList) {
            if (info != null && info.mediaList != null && !info.mediaList.isEmpty()) {
                if (defUri == null)
                    defUri = info.mediaList.get(0).uri;
                count += info.mediaList.size();
                dataList.add(new SGalleryFolderListView.ItemData(info.path, info.getName(), info.mediaList.size(),  info.mediaList.get(0).uri));
            }
        }
        mCurFolderIndex = 0;
        // Inserted after the loop because the total and the cover, which is the first uri of the
        // first non-empty folder or null, are known only then; its empty path is what a click on
        // it passes to refreshTo.
        dataList.add(0, new SGalleryFolderListView.ItemData("",  getString(R.string.slib_aga_all_pic), count, defUri));
        mFolderSlv.setData(dataList);
        mFolderSlv.setSelected(mCurFolderIndex);
    }

    /**
     * Registers the grid with the activity, sizes it from the activity's grid count and selection
     * maximum, then restores the preselected items by parsing each selected string as a uri.
     */
    private void setupPhotoList(View v, SGalleryActivity activity) {
        mMediaLibView = v.findViewById(R.id.smv_photo);
        activity.setMediaLibView(mMediaLibView);
        int gridNum = activity.getGridNum();
        String[] selectedArr = activity.getSelectedArr();
        int selMax = activity.getSelMax();
        mMediaLibView.setup(gridNum, selMax, true);

        ArrayList<Uri> uriList = new ArrayList<>();
        if (selectedArr != null) {
            for (String s : selectedArr) {
                Uri uri = Uri.parse(s);
                if (uri != null)
                    uriList.add(uri);
            }
        }
        mMediaLibView.setSelectedItems(uriList);

        // Returning false lets the grid still handle the touch, while every finger lift closes the
        // folder list.
        mMediaLibView.setOnTouchListener((v1, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setFolderShown(false);
            }
            return false;
        });

        mMediaLibView.setOnBlankClickListener(view -> setFolderShown(false));

        // The media info must be in the view model and the position on the activity before the
        // review fragment starts, since that is where the item is passed.
        mMediaLibView.setOnClickListener((SMediaInfo info, int pos) -> {
            if (mFolderShown)
                setFolderShown(false);
            else {
                if (info != null) {
                    mViewModel.setMediaInfo(info);
                    activity.setCurPos(pos);
                    activity.startFragment(SGalleryReviewFragment.class);
                }
            }
        });
    }

    /**
     * Without an attached activity nothing is wired and the fields stay null.
     */
    private void setupViews(View v) {
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null)
            return;

        mLayoutPending = true;
        RelativeLayout rel = v.findViewById(R.id.slib_fragment_gallery_list);
        // The list's height is known only after layout, so its hidden offset of minus its height
        // is applied on the first layout with a nonzero width; later layouts leave it alone.
        rel.addOnLayoutChangeListener((layoutView, l, t, r, b, l2, t2, r2, b2) -> {
            if (mLayoutPending) {
                if (layoutView.getWidth() > 0) {
                    mLayoutPending = false;
                    mFolderShown = false;
                    mFolderSlv.setTranslationY(-mFolderSlv.getHeight());
                }
            }
        });

        rel = v.findViewById(R.id.lay_title);
        rel.setOnClickListener(view -> setFolderShown(false));
        // Moves the title bar to the top of its parent's drawing order.
        rel.bringToFront();

        v.findViewById(R.id.sib_back).setOnClickListener(view -> activity.finish());

        View sib = v.findViewById(R.id.sib_done);
        sib.setOnClickListener(view -> activity.confirm());

        // The done button is shown only when more than one item may be selected.
        if (activity.getSelMax() > 1) {
            sib.setVisibility(View.VISIBLE);
        }
        else {
            sib.setVisibility(View.GONE);
        }

        mStvTitle = v.findViewById(R.id.stv_title);
        mStvTitle.setOnClickListener(view -> setFolderShown(!mFolderShown));

        mFolderSlv = v.findViewById(R.id.slv_folder);
        // Records the row, retitles and refreshes the grid from that row's data, then closes the
        // list.
        mFolderSlv.setItemClickCallback((index, v1) -> {
            mCurFolderIndex = index;
            SGalleryFolderListView.ItemData data = SGalleryFolderListView.getData(v1);
            if (data != null) {
                mStvTitle.setText(data.getName());
                mMediaLibView.refreshTo(data.getPath());
            }
            if (mFolderShown)
                setFolderShown(false);
        });
        mFolderSlv.setOnBlankClickListener(view -> {
            if (mFolderShown)
                setFolderShown(false);
        });

        setupPhotoList(v, activity);

        // Before layout the height is 0, so the close check compares 0 > 0 and starts no
        // animation; the layout listener then sets the hidden offset.
        setFolderShown(false);
    }

    private void update(SGalleryActivity activity) {
        log("update");
        load(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View v = inflater.inflate(R.layout.slib_fragment_gallery_list, container, false);

        setupViews(v);
        return v;
    }

    /**
     * Stops a slide while paused; the set is dropped, and the next slide builds a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    @Override
    public void onResume() {
        // Reloads the media library on every resume.
        super.onResume();
        log("onResume");
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity != null)
            update(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scoped to the activity, so the same view model instance is shared with the activity and
        // its other fragments.
        mViewModel = new ViewModelProvider(requireActivity()).get(SGalleryActivity.MediaInfoViewModel.class);
    }

    private static void log(String msg) {
    }

}
