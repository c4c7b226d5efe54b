/*
 * Base class for the pages held by SubViewPager. The adapter sets the hosting fragment through
 * setHostFragment when it creates a page, and scroll offsets arrive through onPageScroll.
 */
package com.pridator.period;

import com.velsadex.slib.core.SFragment;

public abstract class SubPageFragment extends SFragment {
    protected SFragment hostFragment = null;

    private static final String TAG = "SubPageFragment";
    private static final boolean DEBUG = false;

    public SubPageFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    public void setHostFragment(SFragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    /**
     * Called with the pager's nonzero scroll offset while a swipe is under way; subclasses
     * override it to react, and the default does nothing.
     */
    public void onPageScroll(float offset) {
        log("onPageScroll: " + offset);
    }

    private static void log(final String message) {
    }
}
