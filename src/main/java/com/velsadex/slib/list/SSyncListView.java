/*
 * Lists sync records, each row showing a description and a selected or unselected mark, with the
 * selection limit set to Integer.MAX_VALUE. Row data comes from an ItemData on each Item, read
 * through getData and bound in itemViewOnUpdate.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;

@SuppressWarnings("unused")
public class SSyncListView extends SListView {
    //============================ config ============================
    private static final String TAG = "SSyncListView";
    private static final boolean DEBUG = false;

    /**
     * id is fixed at creation; desc is package-visible and can be changed.
     */
    public static class ItemData {
        final long id;
        String desc;

        public ItemData(long id, String desc) {
            this.id = id;
            this.desc = desc;
        }

        public long getId() {
            return id;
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
    public SSyncListView(Context context) {
        this(context, null);
    }

    public SSyncListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSyncListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int selectMax() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void init() {
        log("init");

        setDefaultItemType(R.layout.slib_item_sync_recrod);
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        log("itemViewOnUpdate");

        ItemData data = getData(item);
        // Worked out before the null checks, so a null item counts as unselected.
        boolean selected = (item != null) && item.isSelected();

        if (view == null || data == null) return;

        // Missing views are skipped, so a row layout lacking either view still binds the other.
        TextView tvDesc = view.findViewById(R.id.item_tv_desc);
        if (tvDesc != null) {
            tvDesc.setText(data.desc);
        }

        ImageView ivSelected = view.findViewById(R.id.item_iv_selected);
        if (ivSelected != null) {
            // The image is set on every update, so it always follows the item's current selection
            // state.
            ivSelected.setImageResource(selected ? R.drawable.img_sync_selected : R.drawable.img_sync_unselected);
        }
    }

    private static void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }
}
