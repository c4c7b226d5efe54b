/*
 * A list row that compares one cycle length with its period length as two bars, labeled with the
 * date from mDepoch and both lengths rounded to whole numbers. Bar widths are scaled against
 * Configs.getPeriodCycle(), and setupView fills nothing in when that value is not positive.
 */
package com.pridator.period;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class StatItem extends SListViewItem {
    private static final String TAG = "StatItem";
    private static final boolean DEBUG = false;

    private final float mPeriod;
    private final float mCycle;
    private final int mDepoch;

    private static final int MARGIN_MAX_DP = 52;
    private static final int MARGIN_SET_CYCLE_DP = 78;

    private static final int ITEM_TYPE_NORMAL = 1;

    StatItem(float period, float cycle, int depoch) {
        ViewType = ITEM_TYPE_NORMAL;

        mPeriod = period;
        mCycle = cycle;
        mDepoch = depoch;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.item_stat_unit);
        return map;
    }

    @Override
    public void setupView(View view) {
        if (view == null) {
            return;
        }

        if (Configs.getPeriodCycle() > 0) {
            // Pixels per unit of cycle, so a cycle equal to the configured one spans the screen
            // minus 78dp. For example, a width of 1276px at 2px per dp with a cycle of 28 gives
            // (1276 - 156) / 28 = 40.
            float unit = (SScreen.screenWidth - SScreen.dpToPx(MARGIN_SET_CYCLE_DP)) / Configs.getPeriodCycle();
            float max = SScreen.screenWidth - SScreen.dpToPx(MARGIN_MAX_DP);

            float cycle = mCycle * unit;
            // Bars are capped at the screen width minus 52dp. With the numbers above, max is 1172,
            // so a cycle of 30 (1200px) is cut to 1172 while a period of 5 stays at 200.
            if (cycle > max) {
                cycle = max;
            }
            View v = view.findViewById(R.id.item_v_cycle);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Adding 0.5 before the int cast rounds the non-negative width to the nearest pixel;
            // the text labels below round the same way.
            lp.width = (int)(cycle + 0.5f);
            v.setLayoutParams(lp);

            float period = mPeriod * unit;
            if (period > max) {
                period = max;
            }
            v = view.findViewById(R.id.item_v_period);
            lp = v.getLayoutParams();
            lp.width = (int)(period + 0.5f);
            v.setLayoutParams(lp);

            TextView date = view.findViewById(R.id.item_tv_date);
            date.setText(new Record(mDepoch).getDateString());

            TextView cv = view.findViewById(R.id.item_tv_cycle);
            cv.setText("" + (int)(mCycle + 0.5f));

            TextView pv = view.findViewById(R.id.item_tv_period);
            pv.setText("" + (int)(mPeriod + 0.5f));
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
