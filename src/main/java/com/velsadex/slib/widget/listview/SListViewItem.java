/*
 * Base class for list rows: the adapter inflates the layout mapped to ViewType, calls setupView
 * with that view, and sets position to the item's list index.
 */
package com.velsadex.slib.widget.listview;

import android.view.View;

public abstract class SListViewItem {
    private static final String TAG = "SListViewItem";
    private static final boolean DEBUG = false;
    public static final int ITEM_TYPE_DEFAULT = 0;
    public static final int ITEM_TYPE_EMPTY_ITEM = -100;
    public static final int ITEM_TYPE_LOAD_MORE = -2;
    public static final int ITEM_TYPE_BLANK = -1;
    public int ViewType = ITEM_TYPE_DEFAULT;
    public int position;

    public abstract void setupView(View view);
}
