/*
 * Base for guide pages: it passes a layout resource to SFragment, requires each page to give a
 * name, and offers empty click hooks plus a scroll hook that only logs.
 */
package com.velsadex.slib.activity.tab;

import com.velsadex.slib.core.SFragment;

public abstract class SPageFragmentBase extends SFragment {
    private static final String TAG = "SPageFragmentBase";
    private static final boolean DEBUG = false;

    public SPageFragmentBase(int layoutResId) {
        super(layoutResId);
    }

    public abstract String name();

    public void onTopBtnClick() {}
    public void onTopBtnLeftClick() {}
    public void onTitleBtnClick() {}
    public void onPageScroll(float positionOffset) {
        log(TextJoiner.joinWithFloat("onPageScroll: ", positionOffset));
    }

    private static void log(String msg) {
    }
}
