package com.velsadex.slib.activity.tab;

/**
 * What STabsActivityBase shows for one tab page: title, colours, tab icons and name, and the top
 * buttons. A zero resource id or a null string means "not set".
 */
public class STabPageInfo {
    public String name;
    /**
     * A set title wins over titleResId.
     */
    public String title;
    /**
     * Read only when title is null. Zero leaves the title unset.
     */
    public int titleResId;
    public int titleColorResId;
    public int pageBgIconResId;
    public int pageHiIconResId;
    public int tabNameResId;
    public int pageTopBtnResId;
    public String pageTopBtnUrl;
    public int pageTopBtnLeftResId;
    public String pageTopBtnLeftUrl;
    public int titleDrawableLeftResId;
    public int titleDrawableRightResId;
}
