/*
 * Appends tag then txt to the caller's builder and returns all of the builder's accumulated text.
 */
package com.velsadex.slib.core;

public abstract class TextConcat {
    public static String appendPair(StringBuilder sb, String tag, String txt) {
        return sb
                .append(tag)
                .append(txt)
                .toString();
    }
}
