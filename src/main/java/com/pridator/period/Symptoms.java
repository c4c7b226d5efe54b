/*
 * Maps a symptom's list position to a fixed bit in a long and to its name and icons. INDEX_LIST
 * sets the display order: position p uses bit INDEX_LIST[p] and the NAME, ICON_D and ICON_H
 * entries at that same index, so stored bits keep their meaning if the order changes. Every method
 * ignores positions outside INDEX_LIST and returns the value unchanged or false.
 */
package com.pridator.period;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

class Symptoms {
    private static final String TAG = "Symptoms";
    private static final boolean DEBUG = BuildConfig.DEBUG & false;

    private static final int[] NAME = new int[] {
            R.string.symptom1 , R.string.symptom2 , R.string.symptom3 , R.string.symptom4 , R.string.symptom5 , R.string.symptom6 , R.string.symptom7 , R.string.symptom8,
            R.string.symptom9 , R.string.symptom10, R.string.symptom11, R.string.symptom12, R.string.symptom13, R.string.symptom14, R.string.symptom15, R.string.symptom16};

    private static final int __ = 0;
    private static final int[] ICON_D = new int[] {
            R.drawable.img_symp_01_d, R.drawable.img_symp_02_d, R.drawable.img_symp_03_d, R.drawable.img_symp_04_d,
            R.drawable.img_symp_05_d, R.drawable.img_symp_06_d, __                      , R.drawable.img_symp_08_d,
            R.drawable.img_symp_09_d, R.drawable.img_symp_10_d, __                      , R.drawable.img_symp_12_d,
            R.drawable.img_symp_13_d, R.drawable.img_symp_14_d, R.drawable.img_symp_15_d, R.drawable.img_symp_16_d};

    private static final int[] ICON_H = new int[] {
            R.drawable.img_symp_01_h, R.drawable.img_symp_02_h, R.drawable.img_symp_03_h, R.drawable.img_symp_04_h,
            R.drawable.img_symp_05_h, R.drawable.img_symp_06_h, __                      , R.drawable.img_symp_08_h,
            R.drawable.img_symp_09_h, R.drawable.img_symp_10_h, __                      , R.drawable.img_symp_12_h,
            R.drawable.img_symp_13_h, R.drawable.img_symp_14_h, R.drawable.img_symp_15_h, R.drawable.img_symp_16_h};

    /**
     * Display order of the 14 shown symptoms. Indexes 6 and 10 are absent, so the zero entries in
     * the icon tables are never read. For example, position 2 maps to index 1, which is bit value
     * 2.
     */
    private static final int[] INDEX_LIST = new int[] {12,9,1,3,5,11,4,13,14,2,7,0,15,8};

    static int max() {
        return INDEX_LIST.length;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * For example, set(0, 2) sets bit INDEX_LIST[2] = 1 and returns 2; clr(2, 2) returns 0.
     */
    static long set(long value, int index) {
        if ((index >= 0) && (index < INDEX_LIST.length))
            value |= ((long)1 << INDEX_LIST[index]);
        return value;
    }

    static long clr(long value, int index) {
        if ((index >= 0) && (index < INDEX_LIST.length))
            value &= (~((long)1 << INDEX_LIST[index]));
        return value;
    }

    /**
     * For example, toggle(0, 2) returns 2 and toggle(2, 2) returns 0 again.
     */
    static long toggle(long value, int index) {
        if ((index >= 0) && (index < INDEX_LIST.length)) {
            int i = 1 << INDEX_LIST[index];
            if ((value & i) != 0)
                value &= ~i;
            else
                value |= i;
        }
        return value;
    }

    static boolean chk(long value, int index) {
        if ((index >= 0) && (index < INDEX_LIST.length))
            return (value & (1 << INDEX_LIST[index])) != 0;
        return false;
    }

    /**
     * on picks the ICON_H drawable and off picks ICON_D. Position 0 draws index 12, which is the
     * symptom13 name and the img_symp_13 icons.
     */
    static void show(ImageView iv, TextView tv, int index, boolean on) {
        if ((index >= 0) && (index < INDEX_LIST.length)) {
            int idx = INDEX_LIST[index];
            if (iv != null)
                iv.setImageResource(on? ICON_H[idx]: ICON_D[idx]);
            if (tv != null) {
                Context context = tv.getContext();
                tv.setText(context.getString(NAME[idx]));
            }
        }
    }

    /**
     * Zero means no symptom bit is set.
     */
    static boolean isEmpty(long value) {
        return value == 0;
    }
}
