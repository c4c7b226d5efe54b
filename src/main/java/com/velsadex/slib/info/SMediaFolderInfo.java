package com.velsadex.slib.info;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the device's media library: the folder's path and the pictures in it, newest
 * first.
 */
public class SMediaFolderInfo {
    public final String path;
    public final List<SMediaInfo> mediaList = new ArrayList<>();
    private final String mName;

    public SMediaFolderInfo(String path, String name) {
        this.path = path;
        mName = name;
    }

    /**
     * The folder's display name; without one, the last segment of the path.
     */
    public String getName() {
        if (mName != null && !mName.isEmpty())
            return mName;
        if (path == null)
            return "";
        // One trailing slash is dropped first, so "/a/b/" gives "b"; a path with no '/' comes back
        // whole.
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
