package com.velsadex.slib.account;

/**
 * Appends an exception to the caller's prefix builder for log text, e.g. "Exception: " and an
 * exception give "Exception: java.lang.NumberFormatException: ...".
 */
public abstract class ExceptionText {
    /**
     * The caller's builder keeps the appended exception after this returns.
     */
    public static String format(Throwable e, StringBuilder sb) {
        return sb.append(e).toString();
    }
}
