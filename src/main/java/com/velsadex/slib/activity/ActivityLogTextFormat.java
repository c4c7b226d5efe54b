package com.velsadex.slib.activity;

/**
 * Appends an int to a string with no decoration, e.g. "page " and 2 give "page 2", and "" and 3
 * give "3".
 */
public abstract class ActivityLogTextFormat {
    public static String format(String s, int v) {
        // Negative values keep their minus sign, e.g. "x" and -1 give "x-1".
        return new StringBuilder(s).append(v).toString();
    }
}
