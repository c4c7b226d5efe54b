/*
 * Static lookup that maps a five-entry mood index (0 to 4) to its name string and to a normal or
 * highlighted icon. max() gives the number of moods to offer, and show() fills an icon view and a
 * label for one of them.
 */
package com.pridator.period;

import android.widget.ImageView;
import android.widget.TextView;

class Mood {
    private static final boolean DEBUG = false;
    private static final String TAG = "Mood";

    /**
     * NAME, ICON_D and ICON_H are parallel and share one index, so all three must keep the same
     * length and order.
     */
    private static final int[] NAME = {R.string.mood_superb, R.string.mood_happy, R.string.mood_normal, R.string.mood_sad,R.string.mood_angry};
    private static final int ICON_D[] = {R.drawable.img_mood_superb_d, R.drawable.img_mood_happy_d, R.drawable.img_mood_normal_d, R.drawable.img_mood_sad_d, R.drawable.img_mood_angry_d};
    private static final int ICON_H[] = {R.drawable.img_mood_superb_h, R.drawable.img_mood_happy_h, R.drawable.img_mood_normal_h, R.drawable.img_mood_sad_h, R.drawable.img_mood_angry_h};

    static int max() {
        return NAME.length;
    }

    /**
     * Out-of-range indexes are ignored, and null views are skipped, so a caller may pass only an
     * icon or only a label.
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
