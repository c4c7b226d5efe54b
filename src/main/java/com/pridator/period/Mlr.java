/*
 * Static lookup that maps a four-entry category index (0 to 3) to its name string and to a normal
 * or highlighted icon. Callers use max() to know how many entries to offer and show() to fill an
 * icon and label for one entry.
 */
package com.pridator.period;

import android.widget.ImageView;
import android.widget.TextView;

class Mlr {
    private static final boolean DEBUG = false;
    private static final String TAG = "Mlr";

    /**
     * The three arrays are parallel; one index selects the same entry in each, so adding an entry
     * means extending all three.
     */
    private static final int[] NAME = {R.string.mlr_unsafe, R.string.mlr_safe,R.string.mlr_pill, R.string.mlr_other};
    private static final int ICON_D[] = {R.drawable.img_mlr_unsafe_d, R.drawable.img_mlr_safe_d, R.drawable.img_mlr_pill_d, R.drawable.img_mlr_other_d};
    private static final int ICON_H[] = {R.drawable.img_mlr_unsafe_h, R.drawable.img_mlr_safe_h, R.drawable.img_mlr_pill_h, R.drawable.img_mlr_other_h};

    static int max() {
        return NAME.length;
    }

    /**
     * An index outside 0..max()-1 does nothing; either view may be null and is then skipped; hi
     * picks the ICON_H set over ICON_D.
     */
    static void show(ImageView iconView, TextView nameTextView, int index, boolean hi) {
        if (index >= 0 && index < NAME.length) {
            if (iconView != null) {
                iconView.setImageResource(hi ? ICON_H[index] : ICON_D[index]);
            }
            if (nameTextView != null) {
                nameTextView.setText(nameTextView.getContext().getString(NAME[index]));
            }
        }
    }

    private static void log(String msg) {
    }
}
