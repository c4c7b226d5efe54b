/*
 * Keeps one app-wide list of TextView ids, each with five font sizes, one per font level. update
 * applies the size for a level to each listed view found in a given Activity or View. Items with
 * id 0, or with a size outside 6 to 100, are skipped.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.account.ExceptionText;

import java.util.ArrayList;

public class SResizableFontManager {
    private static final String TAG = "SResizableFontManager";
    private static final boolean DEBUG = false;

    private static final int FONT_SIZE_MAX_IN_DP = 100;
    private static final int FONT_SIZE_MIN_IN_DP = 6;

    public static class FontItem {
        int id;
        int[] fontSize = new int[5];
    }

    private static SResizableFontManager sInstance;

    private SResizableFontManager() {
        mFontItemList.clear();
    }

    /**
     * Created lazily on the first call and shared after that.
     */
    public static SResizableFontManager getInstance() {
        if (sInstance == null) {
            sInstance = new SResizableFontManager();
        }
        return sInstance;
    }

    private final ArrayList<FontItem> mFontItemList = new ArrayList<>();

    /**
     * An id already in the list is ignored, so the first sizes given for it stay.
     */
    public void addItem(int id, int fontSize0, int fontSize1, int fontSize2, int fontSize3, int fontSize4) {
        int itemIndex = findItem(id);
        if (itemIndex >= 0) return;

        int[] fontSize = new int[5];
        fontSize[0] = fontSize0;
        fontSize[1] = fontSize1;
        fontSize[2] = fontSize2;
        fontSize[3] = fontSize3;
        fontSize[4] = fontSize4;

        FontItem item = new FontItem();
        item.id = id;
        item.fontSize = fontSize;
        mFontItemList.add(item);
    }

    /**
     * Default sizes 12, 14, 16, 18 and 20 for levels 0 to 4.
     */
    public void addItem(int id) {
        addItem(id, 12, 14, 16, 18, 20);
    }

    public void removeItem(int id) {
        int itemIndex = findItem(id);
        if (itemIndex >= 0) {
            mFontItemList.remove(itemIndex);
        }
    }

    public void update(Object host, int fontLevel) {
        if (host == null) return;

        // Clamps the level into 0..4: -1 becomes 0 and 7 becomes 4.
        fontLevel = fontLevel >= 0 ? fontLevel : 0;
        fontLevel = fontLevel < 5 ? fontLevel : 5 - 1;

        for (int i = 0; i < mFontItemList.size(); i++) {
            FontItem item = mFontItemList.get(i);
            if (item.id == 0) continue;

            int fs = item.fontSize != null
                    && item.fontSize.length > fontLevel ? item.fontSize[fontLevel] : 0;

            if (fs < FONT_SIZE_MIN_IN_DP || fs > FONT_SIZE_MAX_IN_DP) continue;

            // The size goes to setTextSize(float), which reads it as scaled pixels. A host that is
            // neither an Activity nor a View finds no view, and an exception for one item is
            // caught so the remaining items are still updated.
            try {
                TextView v = (host instanceof Activity) ? ((Activity)host).findViewById(item.id) :
                        ((host instanceof View) ? ((View)host).findViewById(item.id) : null);
                if (v != null) {
                    log("testuser fs is ==> " + fs);
                    v.setTextSize(fs);
                }
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
    }

    private int findItem(int id) {
        for (int i = 0; i < mFontItemList.size(); i++) {
            if (mFontItemList.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void log(String msg) {
    }
}
