/*
 * Appends a float's text to a prefix; "x: " and 0.5f give "x: 0.5".
 */
package com.velsadex.slib.activity.tab;

public abstract class TextJoiner {
    public static String joinWithFloat(String s, float v) {
        return new StringBuilder(s).append(v).toString();
    }
}
