/*
 * Lists widgets to pick from, each row showing a preview image and a name from its ItemData, with
 * a marked look for selected rows. itemViewOnUpdate binds the content only when cmdNone(cmd)
 * holds. It then applies the selection styling on every call.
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
public class SWidgetPickerListView extends SListView {
    //============================ config ============================
    private static final String TAG = "SWidgetPickerListView";
    private static final boolean DEBUG = false;

    public static class ItemData {
        /**
         * nameRes is a string resource and imgRes a drawable resource; both are passed straight to
         * the row views.
         */
        final int id, nameRes, imgRes;

        public ItemData(int id, int nameRes, int imgRes) {
            this.id = id;
            this.nameRes = nameRes;
            this.imgRes = imgRes;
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
    public SWidgetPickerListView(Context context) {
        this(context, null);
    }

    public SWidgetPickerListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWidgetPickerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        setDefaultItemType(R.layout.slib_item_widget_picker);
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        boolean selected = (item != null) && item.isSelected();

        ItemData data = getData(item);
        if (view == null || data == null) return;

        // Looked up before the command check because the selection step below also sets its
        // visibility.
        TextView tvName = view.findViewById(R.id.item_tv_name);
        // Text and preview are set only when cmdNone(cmd) holds, so updates with other commands
        // refresh just the selection state.
        if (cmdNone(cmd)) {
            if (tvName != null) {
                tvName.setText(data.nameRes);
            }

            ImageView imgView = view.findViewById(R.id.item_iv_preview);
            if (imgView != null) {
                imgView.setImageResource(data.imgRes);
            }
        }

        int resBody;
        ImageView imgSel = view.findViewById(R.id.item_iv_sel);
        // Selected rows show the mark and the name over the selected background. Other rows hide
        // them with INVISIBLE, which keeps their space, so the row layout does not shift when
        // selection changes.
        if (selected) {
            if (imgSel != null) {
                imgSel.setVisibility(View.VISIBLE);
            }
            if (tvName != null) {
                tvName.setVisibility(View.VISIBLE);
            }
            resBody = R.drawable.xml_wpd_item_sel;
        } else {
            if (imgSel != null) {
                imgSel.setVisibility(View.INVISIBLE);
            }
            if (tvName != null) {
                tvName.setVisibility(View.INVISIBLE);
            }
            resBody = R.drawable.xml_wpd_item_bg;
        }

        View viewBody = view.findViewById(R.id.item_lay_body);
        // The background is chosen on each update, so it always matches the current selection.
        if (viewBody != null) {
            viewBody.setBackgroundResource(resBody);
        }
    }

    private static void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }
}
