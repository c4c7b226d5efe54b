/*
 * A list row showing one image folder: its thumbnail, its name and how many pictures it holds,
 * with a tinted background when selected. The owning list gets its layouts from getLayoutResMap(),
 * keyed by ViewType, and calls setupView for each bound row. A tap anywhere on the row passes this
 * item to the EventHandler set through setEventHandler, if one is set.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

class SGalleryFolderItem extends SListViewItem {
    private static final String TAG = "SGalleryFolderItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;

    /**
     * Plain package-visible fields filled by the constructor and read by setupView each time the
     * row is bound; selected starts false.
     */
    int index;
    String path;
    String name;
    int num;
    Uri uri;
    boolean selected;

    public SGalleryFolderItem(int index, String path, String name, int num, Uri uri) {
        this.index = index;
        this.path = path;
        this.name = name;
        this.num = num;
        this.uri = uri;
        this.selected = false;
        this.ViewType = ITEM_TYPE_NORMAL;
    }

    public interface EventHandler {
        void onClick(SGalleryFolderItem item);
    }
    private EventHandler mEventHandler;

    /**
     * Builds a fresh map from each view type to its layout; there is only one type, which maps to
     * the folder row layout.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray layRes = new SparseIntArray();
        layRes.put(ITEM_TYPE_NORMAL, R.layout.slib_item_gal_folder);
        return layRes;
    }

    public void setEventHandler(EventHandler handler) {
        log("setEventHandler");
        mEventHandler = handler;
    }

    @Override
    public void setupView(View v) {
        // Binding replaces the click listener, thumbnail, texts and background each time, so a
        // recycled view shows only this item's data.
        if (v == null) return;
        log("setupView");

        View relItem = v.findViewById(R.id.item_lay_item);
        relItem.setOnClickListener(view -> {
            if (mEventHandler != null) mEventHandler.onClick(SGalleryFolderItem.this);
        });

        Glide.with(v.getContext()).load(uri).into((ImageView) v.findViewById(R.id.slib_aga_iv_folder_img));
        TextView tvName = v.findViewById(R.id.slib_aga_tv_folder_name);
        tvName.setText(name);
        String unit;
        // Picks the plural unit string only for counts above one, so 0 and 1 use the singular
        // unit; for example, num 3 formats "%d" plus the plural unit into "3" followed by that
        // unit.
        if (num > 1) {
            unit = "%d" + v.getContext().getString(R.string.slib_aga_pic_unit_s);
        } else {
            unit = "%d" + v.getContext().getString(R.string.slib_aga_pic_unit);
        }
        TextView tvNum = v.findViewById(R.id.slib_aga_tv_folder_num);
        tvNum.setText(String.format(unit, num));
        if (selected) {
            // Primary color with a faint alpha
            v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary) & 0x00ffffff | 0x18000000);
        } else {
            // Zero is fully transparent, which clears any tint left on a reused view.
            v.setBackgroundColor(0);
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: " + msg);
        }
    }
}
