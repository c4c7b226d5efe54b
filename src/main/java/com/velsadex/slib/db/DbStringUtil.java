/*
 * Joins exactly three non-null strings into one, in argument order, through a single
 * StringBuilder.
 */
package com.velsadex.slib.db;

import androidx.annotation.NonNull;

public abstract class DbStringUtil {
    @NonNull
    public static String concatenate(@NonNull String str1, @NonNull String str2, @NonNull String str3) {
        return new StringBuilder(str1).append(str2).append(str3).toString();
    }
}
