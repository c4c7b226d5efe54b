package com.velsadex.slib.info;

import android.net.Uri;

/**
 * One picture of the device's media library: its content uri and its name (the title, without
 * the file extension).
 */
public class SMediaInfo {
    public final Uri uri;
    public final String name;

    /**
     * Both fields are final; a renamed picture needs a new instance.
     */
    public SMediaInfo(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }
}
