package com.velsadex.slib.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The linear layout manager of the library's lists.
 */
public class SLinearLayoutManager extends LinearLayoutManager {
    /**
     * Vertical and not reversed, as the superclass constructor sets.
     */
    public SLinearLayoutManager(Context context) {
        super(context);
    }
}
