package com.velsadex.slib.content;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * One article of the discovery list as the server sends it (articles/ls); updated_at is in epoch
 * seconds, url and cover are relative to the resource host unless they start with http.
 */
public class SArticle {
    int updated_at;
    String name;
    String url;
    String wx_url;
    String cover;

    /**
     * The update time as the device writes a date and time, e.g. "3/4/2024, 10:05".
     */
    public String getTimestamp(Context context) {
        // updated_at * 1000 in int arithmetic would overflow for any current time; 1000L makes the
        // product long.
        return DateUtils.formatDateTime(context, updated_at * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
