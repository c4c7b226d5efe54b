package com.velsadex.slib.core;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A page built from one layout. init runs once its view exists and before the first update;
 * update runs every time the page comes to the front (onResume) and whenever the host asks.
 */
public abstract class SFragment extends Fragment {
    private static final String TAG = "SFragment";
    private static final boolean DEBUG = false;

    public SFragment(int layoutResId) {
        super(layoutResId);
    }

    protected void init() {}

    public void update() {}

    public void onRelease() {}

    /**
     * Returns true when the page consumed the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Null until the view exists.
     */
    public <T extends View> T findViewById(int id) {
        // getView() is null before the view is created and after it is destroyed, so callers must
        // check the result.
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The super call comes first. init runs on every view creation, including a view
        // re-created from the back stack, and always before the onResume update.
        super.onViewCreated(view, savedInstanceState);
        log("init " + getClass().getSimpleName());
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    private static void log(String msg) {
    }
}
