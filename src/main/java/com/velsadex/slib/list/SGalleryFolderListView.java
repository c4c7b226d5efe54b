package com.velsadex.slib.list;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;

/**
 * The gallery's folder list: one row per folder with a cover image, the folder name and its
 * picture count; the selected row is tinted.
 */
public class SGalleryFolderListView extends SListView {
    //============================ config ============================
    private static final String TAG = "SGalleryFolderListView";
    private static final boolean DEBUG = false;

    public static class ItemData {
        final String path;
        final String name;
        final int count;
        final Uri cover;

        public ItemData(String path, String name, int count, Uri cover) {
            this.path = path;
            this.name = name;
            this.count = count;
            this.cover = cover;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Map item.data to ItemData
     * @param item {@link SListView.Item}
     * @return {@link ItemData}
     */
    public static ItemData getData(SListView.Item item) {
        if (item == null) return null;

        return item.getData(ItemData.class);
    }

    //============================ override ============================
    public SGalleryFolderListView(Context context) {
        this(context, null);
    }

    public SGalleryFolderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SGalleryFolderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        // Every row uses the folder layout unless an item names another type.
        setDefaultItemType(R.layout.slib_item_gal_folder);
    }

    @Override
    public void itemViewOnUpdate(View v, Item item, String cmd) {
        ItemData data = getData(item);
        if (v == null || data == null) return;

        // Cover, name and count only change with the item, so a selection change skips them.
        if (cmdNone(cmd)) {
            try {
                // A failed image load is only logged; the name and count below are still set.
                Glide.with(v.getContext()).load(data.cover).into((ImageView) v.findViewById(R.id.slib_aga_iv_folder_img));
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
            TextView tvName = v.findViewById(R.id.slib_aga_tv_folder_name);
            tvName.setText(data.name);
            String unit;
            // Counts above one use the plural unit string; zero and one use the singular.
            if (data.count > 1) {
                // The unit follows the number with no space added, e.g. count 3 gives "3" then the
                // plural unit.
                unit = "%d" + v.getContext().getString(R.string.slib_aga_pic_unit_s);
            } else {
                unit = "%d" + v.getContext().getString(R.string.slib_aga_pic_unit);
            }
            TextView tvNum = v.findViewById(R.id.slib_aga_tv_folder_num);
            tvNum.setText(String.format(unit, data.count));
        }
        if (item.isSelected()) {
            // Primary color with a faint alpha
            v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary) & 0x00ffffff | 0x18000000);
        } else {
            // Rows are reused, so an unselected row must clear any tint left from a selected one.
            v.setBackgroundColor(0);
        }
    }

    private static void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }
}
