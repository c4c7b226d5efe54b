/*
 * Shows the average period duration, the average cycle length and a per-cycle list, all read from
 * DataController after updateStatData recomputes them. A negative average is shown as "--". Any
 * other average is formatted with one decimal, with trailing zeros removed, and followed by "day"
 * or "days". The list combines three parallel lists from the newest index to the oldest.
 */
package com.pridator.period;

import android.widget.TextView;

import com.velsadex.slib.activity.tab.SPageFragmentBase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PageStat extends SPageFragmentBase {
    private static final String TAG = "PageStat";
    private static final boolean DEBUG = false;

    private DataController mDc;

    @Override
    public String name() {
        return TAG;
    }

    public PageStat() {
        super(R.layout.page_stat);
    }

    @Override
    protected void init() {
        log("init");

        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }
        mDc = DataController.major(host);
    }

    @Override
    public void update() {
        log("update");

        // Must run before the getters below, which return what this call computed.
        mDc.updateStatData();

        TextView tv = findViewById(R.id.tv_stat_duration);
        // With "#.0", 28 formats as "28.0" and then shrinks to "28", while 27.5 stays "27.5".
        DecimalFormat df = new DecimalFormat("#.0");
        float avgDuration = mDc.getAvgDuration();
        if (avgDuration < 0) {
            tv.setText("--");
        } else {
            tv.setText(shrinkFloatRear0(df.format(avgDuration)) + " " +
                    (avgDuration != 1? getString(R.string.days):getString(R.string.day)));
        }

        tv = findViewById(R.id.tv_stat_cycle);
        float avgCycle = mDc.getAvgCycle();
        if (avgCycle < 0) {
            tv.setText("--");
        } else {
            tv.setText(shrinkFloatRear0(df.format(avgCycle)) + " " +
                    (avgCycle != 1? getString(R.string.days):getString(R.string.day)));
        }

        List<Integer> depochStatList = mDc.getDepochStatList();
        List<Float> cycleStatList = mDc.getCycleStatList();
        List<Float> durationStatList = mDc.getDurationStatList();

        List<StatListView.ItemData> data = new ArrayList<>();
        // Walks backwards so the last entries come first, and keeps index i only if both float
        // lists have it. For example, 4 depochs but 3 cycles drops index 3.
        for (int i = depochStatList.size() -1; i >= 0; i--) {
            if (i < cycleStatList.size() && i < durationStatList.size()) {
                data.add(new StatListView.ItemData(durationStatList.get(i),
                        cycleStatList.get(i), depochStatList.get(i)));
            }
        }
        StatListView slv = findViewById(R.id.slv_stat_list);
        if (slv != null) {
            slv.setData(data);
        }
    }

    // Strips trailing zeros, and the decimal point if nothing follows it
    private String shrinkFloatRear0(String strFloat) {
        if (strFloat == null || strFloat.isEmpty()) {
            return strFloat;
        }

        int len = strFloat.length();
        // Scans from the end: "28.0" drops the '0' and then the '.', giving "28". "27.5" stops at
        // the '5' and is returned unchanged.
        for (int i = len - 1; i >= 0; i--) {
            char ch = strFloat.charAt(i);
            if (ch == '.') {
                len --;
                break;
            }
            if (ch == '0') {
                len --;
            } else {
                break;
            }
        }
        return strFloat.substring(0, len);
    }

    private static void log(String msg) {
    }
}
