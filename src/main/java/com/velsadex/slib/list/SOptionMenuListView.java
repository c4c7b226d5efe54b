/*
 * Shows option-menu rows in an SListView, each bound from an ItemData carried by its Item. init
 * sets the row layout. itemViewOnUpdate sizes the divider and title, fills the text and icon, and
 * routes row-body clicks to performItemOnClick.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SOptionMenuListView  extends SListView {
    //============================ config ============================
    private static final String TAG = "SOptionMenuListView";
    private static final boolean DEBUG = false;
    public static final float ITEM_HEIGHT_DP = 48;

    /**
     * Per-row settings with defaults, with sizes in dp. title is a string resource and wins over
     * cont when non-zero. icon is a drawable resource and the icon is hidden when it is zero.
     */
    public static class ItemData {
        public int fontSizeDp = 14;
        public int fontColor = 0xff666666;
        public float lineSizeDp = 0.5f;
        public int lineMarginDp = 15;
        public boolean centerText = false;
        public int title;
        public String cont;
        public int icon;
    }

    /**
     * Map item.data to ItemData
     * @param item {@link Item}
     * @return {@link ItemData}
     */
    public static ItemData getData(Item item) {
        if (item == null) return null;

        return item.getData(ItemData.class);
    }

    //============================ override ============================
    public SOptionMenuListView(Context context) {
        this(context, null);
    }

    public SOptionMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SOptionMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int selectMax() {
        // Returns 0 as the selection limit for this list.
        return 0;
    }

    @Override
    public void init() {
        setDefaultItemType(R.layout.slib_item_option);
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        ItemData data = getData(item);
        // Rows with no ItemData are left unbound.
        if (view == null || data == null) return;

        View body = view.findViewById(R.id.slib_lay_item_body);
        if (body != null) {
            body.setOnClickListener(v -> performItemOnClick(item));
        }

        View line = view.findViewById(R.id.slib_lay_item_line);
        // The line, title and icon views are used without null checks, so the row layout must
        // contain all three, and the line and title must have margin layout params.
        ViewGroup.MarginLayoutParams lpLine = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
        lpLine.height = SScreen.dp2Px(data.lineSizeDp);
        lpLine.leftMargin = SScreen.dp2Px(data.lineMarginDp);
        lpLine.rightMargin = SScreen.dp2Px(data.lineMarginDp);
        line.setLayoutParams(lpLine);

        TextView tvTitle = view.findViewById(R.id.slib_iv_item_title);
        ViewGroup.MarginLayoutParams lpTitle = (ViewGroup.MarginLayoutParams) tvTitle.getLayoutParams();
        // The title takes the row height minus the divider so that together they fill 48 dp; with
        // the default 0.5 dp line the title is 47.5 dp.
        lpTitle.height = SScreen.dp2Px(ITEM_HEIGHT_DP - data.lineSizeDp);
        lpTitle.leftMargin = SScreen.dp2Px(data.lineMarginDp);
        lpTitle.rightMargin = SScreen.dp2Px(data.lineMarginDp);
        tvTitle.setLayoutParams(lpTitle);

        String title = (data.title != 0) ? view.getContext().getString(data.title) : data.cont;
        // Text is fully centred when centerText is set, otherwise only vertically centred.
        tvTitle.setGravity(data.centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.fontSizeDp);
        tvTitle.setTextColor(data.fontColor);
        tvTitle.setText(title);

        ImageView ivIcon = view.findViewById(R.id.slib_iv_item_icon);
        // GONE rather than INVISIBLE, so a row without an icon gives that space to the other
        // views.
        if (data.icon == 0) {
            ivIcon.setVisibility(View.GONE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(data.icon);
        }
    }
}
