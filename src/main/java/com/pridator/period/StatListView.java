/*
 * Shows a list of past cycles, one row per cycle, each with two bars and three labels. Each bar's
 * width is its value multiplied by a pixel unit. That unit is the screen width minus 78 dp,
 * divided by the configured cycle length, so a cycle of exactly the configured length spans that
 * width. Bars are capped at the screen width minus 52 dp. When the configured cycle length is not
 * positive, rows are left as they are.
 */
package com.pridator.period;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

public class StatListView extends SListView {
    private static final String TAG = "StatListView";
    private static final boolean DEBUG = false;

    /**
     * Margins in dp: the first sets the span used for a configured-length cycle, the second sets
     * the widest any bar may grow.
     */
    private static final int MARGIN_SET_CYCLE_DP = 78;
    private static final int MARGIN_MAX_DP = 52;

    /**
     * Row payload: the two values give the bar lengths and label numbers, and depoch is formatted
     * as the row's date label.
     */
    public static class ItemData {
        final float period;
        final float cycle;
        final int depoch;

        public ItemData(float period, float cycle, int depoch) {
            this.period = period;
            this.cycle = cycle;
            this.depoch = depoch;
        }
    }

    public StatListView(Context context) {
        this(context, null);
    }

    public StatListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int selectMax() {
        return 0;
    }

    @Override
    public void init() {
        log("init");
        // Every row uses item_stat_unit unless another layout type is given.
        setDefaultItemType(R.layout.item_stat_unit);
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String tag) {
        log("itemViewOnUpdate");
        if (view == null) {
            return;
        }

        // Checking for a positive configured length also prevents dividing by zero in the width
        // unit below.
        if (Configs.getPeriodCycle() > 0) {
            ItemData itemData = null;
            if (item != null) {
                itemData = getData(item);
            }
            if (itemData != null) {
                // Example: on a 1074 px screen where 78 dp is 234 px and 52 dp is 156 px, the
                // available span is 840 px; with a configured cycle of 28, the unit is 30 px. A
                // cycle of 32 then gives 960 px, which is capped at 918 px.
                final float realWidthUnit = (SScreen.screenWidth - SScreen.dpToPx(MARGIN_SET_CYCLE_DP)) / Configs.getPeriodCycle();
                final float maxWidth = SScreen.screenWidth - SScreen.dpToPx(MARGIN_MAX_DP);
                float calWidth = itemData.cycle * realWidthUnit;
                if (calWidth > maxWidth) {
                    calWidth = maxWidth;
                }
                View v = view.findViewById(R.id.item_v_cycle);
                if (v != null) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    // Adding 0.5 before the int cast rounds a non-negative width to the nearest
                    // pixel instead of truncating it.
                    lp.width = (int) (calWidth + 0.5f);
                    v.setLayoutParams(lp);
                }
                calWidth = itemData.period * realWidthUnit;
                if (calWidth > maxWidth) {
                    calWidth = maxWidth;
                }
                v = view.findViewById(R.id.item_v_period);
                if (v != null) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = (int) (calWidth + 0.5f);
                    v.setLayoutParams(lp);
                }

                TextView tv = view.findViewById(R.id.item_tv_date);
                if (tv != null) tv.setText(STimestamp.getDepochShortString(itemData.depoch, false));
                tv = view.findViewById(R.id.item_tv_cycle);
                // The numbers are rounded to whole values the same way, so 27.6 shows as 28 and
                // 27.4 as 27.
                if (tv != null) tv.setText("" + (int)(itemData.cycle + 0.5f));
                tv = view.findViewById(R.id.item_tv_period);
                if (tv != null) tv.setText("" + (int)(itemData.period + 0.5f));
            }
        }
    }

    /**
     * Returns null for a null item; otherwise returns whatever the item holds as ItemData.
     */
    static ItemData getData(Item item) {
        if (item == null)
            return null;
        return item.getData(ItemData.class);
    }

    private static void log(final String message) {
    }
}
