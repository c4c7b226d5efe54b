/*
 * Maps a period color code from 1 to 4 to its name string and its plain or highlighted icon, and
 * sets them on the given views.
 */
package com.pridator.period;

import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

class PeriodColor {
    private static final String TAG = "PeriodColor";
    private static final boolean DEBUG = false;

    /**
     * Index 0 is a placeholder for no color, so valid codes run from 1 to 4, and all three arrays
     * must stay the same length and order.
     */
    private static final int[] NAME = new int[] {
            0,
            R.string.color_brown,
            R.string.color_dark_red,
            R.string.color_red,
            R.string.color_pink
    };

    private static final int[] ICON_D = new int[] {
            0,
            R.drawable.img_color_brown_d,
            R.drawable.img_color_dark_red_d,
            R.drawable.img_color_red_d,
            R.drawable.img_color_pink_d
    };

    private static final int[] ICON_H = new int[] {
            0,
            R.drawable.img_color_brown_h,
            R.drawable.img_color_dark_red_h,
            R.drawable.img_color_red_h,
            R.drawable.img_color_pink_h
    };

    /**
     * Counts the placeholder, so it returns 5 for four colors; the real codes are 1 to max() - 1.
     */
    static int max() {
        return NAME.length;
    }

    static void show(ImageView icon, TextView name, int color, boolean highlight) {
        // Codes outside 1 to 4, including Record's unset value 0, leave both views unchanged;
        // either view may be null to skip it.
        if (color < 1 || color >= NAME.length) {
            return;
        }

        if (icon != null) {
            icon.setImageResource(highlight ? ICON_H[color] : ICON_D[color]);
        }

        if (name != null) {
            name.setText(name.getContext().getString(NAME[color]));
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
