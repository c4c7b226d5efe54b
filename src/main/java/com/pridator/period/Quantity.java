/*
 * Maps a flow quantity code from 0 to 2 to its name string and its plain or highlighted icon, and
 * sets them on the given views.
 */
package com.pridator.period;

import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

class Quantity {
    private static final String TAG = "Quantity";
    private static final boolean DEBUG = false;

    /**
     * The three arrays are indexed by the same code and must stay aligned; unlike PeriodColor
     * there is no placeholder, so 0 is a real value.
     */
    private static final int[] NAME = new int[] {
            R.string.quantity_low,
            R.string.quantity_normal,
            R.string.quantity_high
    };

    private static final int[] ICON_D = new int[] {
            R.drawable.img_flow_less_d,
            R.drawable.img_flow_normal_d,
            R.drawable.img_flow_more_d
    };

    private static final int[] ICON_H = new int[] {
            R.drawable.img_flow_less_h,
            R.drawable.img_flow_normal_h,
            R.drawable.img_flow_more_h
    };

    static int max() {
        return NAME.length;
    }

    static void show(ImageView icon, TextView name, int quantity, boolean highlight) {
        // Negative codes, such as Record's unset value -1, and codes of 3 or more leave the views
        // as they are; a null view is skipped.
        if (quantity < 0 || quantity >= NAME.length) {
            return;
        }

        if (icon != null) {
            icon.setImageResource(highlight ? ICON_H[quantity] : ICON_D[quantity]);
        }

        if (name != null) {
            name.setText(name.getContext().getString(NAME[quantity]));
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
