/*
 * Leaves row binding to the caller: each layout registered here comes with an OnLayoutCallback
 * that fills the row view. The default layout's callback is kept in mLayoutCallback and called
 * from itemViewOnUpdate. Callbacks for other types are wrapped and handed to addItemType.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class SSearchResultListView extends SListView {
    //============================ config ============================
    private static final String TAG = "SSearchResultListView";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Callback for item layout.
     */
    public interface OnLayoutCallback {
        void onUpdate(View view, Item item, String cmd);
    }

    //============================ override ============================
    public SSearchResultListView(Context context) {
        this(context, null);
    }

    public SSearchResultListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSearchResultListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public EmptyUIConfig emptyUIConfig() {
        return new SListView.EmptyUIConfig(0, "");
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        // With no callback set, the row view is left as it is.
        if (mLayoutCallback != null) {
            mLayoutCallback.onUpdate(view, item, cmd);
        }
    }

    //============================ decl ============================
    private OnLayoutCallback mLayoutCallback;

    /**
     * Set default item type.
     * @param layoutRes R.layout.xxx
     * @param callback OnLayoutCallback
     */
    public void setDefaultItemType(int layoutRes, OnLayoutCallback callback) {
        // callback may be null, and calling this again replaces it.
        setDefaultItemType(layoutRes);
        mLayoutCallback = callback;
    }

    /**
     * Set other item type, the type should start from 1.
     * @param type type number
     * @param layoutRes R.layout.xxx
     * @param callback OnLayoutCallback
     */
    public void setItemType(int type, int layoutRes, OnLayoutCallback callback) {
        // Bad arguments are ignored with no error: a type of zero or below, a zero layout or a
        // null callback.
        if (type <= 0 || layoutRes == 0 || callback == null) return;

        addItemType(type, layoutRes, (view, item, cmd) -> callback.onUpdate(view, item, cmd));
    }
}
