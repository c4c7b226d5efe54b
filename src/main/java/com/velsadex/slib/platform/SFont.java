package com.velsadex.slib.platform;

/**
 * The user's font size level, 0 (smallest) to 4, read by SResizableFontManager.
 */
public class SFont {
    public static final int LEVEL_NORMAL = 2;

    /**
     * The app offers no font size setting, so the level is the middle one.
     */
    public static int getLevel() {
        return LEVEL_NORMAL;
    }
}
