package com.velsadex.slib.account;

/**
 * Joins two strings for log text, e.g. "Region is " and "US" give "Region is US".
 */
public abstract class AccountTextBuilder {
    /**
     * A null argument is appended as the text "null", as StringBuilder.append does.
     */
    public static String concat(String s1, String s2) {
        return new StringBuilder().append(s1).append(s2).toString();
    }
}
