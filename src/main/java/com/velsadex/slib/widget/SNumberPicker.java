/*
 * Platform NumberPicker with no added behaviour; its three constructors pass their arguments
 * unchanged to the superclass, so it can be built in code or inflated from XML.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Number picker of the library's layouts.
 */
public class SNumberPicker extends NumberPicker {
    public SNumberPicker(Context context) {
        super(context);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
