/*
 * Shows the current month in an IndicatorView and passes edits made on the home panel to
 * DataController. Each day cell's dot, background, stroke and text colours come from the calendar
 * record at mMonthBeginDepoch + day - 1, and a day with no record is transparent. update() works
 * out today's depoch and the month start again only when the day has changed, then refreshes the
 * indicator data. If the host PageHome is on its panel page, update() also gives it today's record
 * along with handlers that save edits and then redraw the indicator. init() sets mDc and ends by
 * calling update().
 */
package com.pridator.period;

import android.graphics.Color;
import android.util.SparseArray;

import com.velsadex.slib.calendar.STimestamp;

public class PagePanel extends SubPageFragment {
    private static final String TAG = "PagePanel";
    private static final boolean DEBUG = false;

    /**
     * Both fields start at depNull, so the first update with a real day sets them.
     */
    private int mMonthBeginDepoch = STimestamp.depNull();
    private int mToday = STimestamp.depNull();
    /**
     * Set in init(); update() and the indicator callbacks use it.
     */
    private DataController mDc;

    public PagePanel() {
        super(R.layout.page_panel);
    }

    @Override
    protected void init() {
        log("init");

        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }
        mDc = DataController.major(host);

        IndicatorView icv = findViewById(R.id.icv_pnl_indicator);
        icv.setDisplayEventHandler(new IndicatorView.DisplayEventHandler() {
            @Override
            public int getDotColor(int day) {
                // Days are numbered from 1 within the month. For example, if the month starts at
                // depoch 19000, day 5 maps to 19004.
                int depoch = mMonthBeginDepoch + day - 1;
                Record r = mDc.getCalendarRecord(depoch);
                if (r == null) {
                    return Color.TRANSPARENT;
                }

                // A record with no events gets no dot, but it can still have background, stroke
                // and text colours.
                if (r.hasNoEvent(mDc)) {
                    return Color.TRANSPARENT;
                } else {
                    return r.getDotColor(getContext());
                }
            }

            @Override
            public int getBgColor(int day) {
                int depoch = mMonthBeginDepoch + day - 1;
                Record r = mDc.getCalendarRecord(depoch);
                if (r == null) {
                    return Color.TRANSPARENT;
                }

                return r.getBgColor(getContext());
            }

            @Override
            public int getStrokeColor(int day) {
                int depoch = mMonthBeginDepoch + day - 1;
                Record r = mDc.getCalendarRecord(depoch);
                if (r == null) {
                    return Color.TRANSPARENT;
                }

                return r.getStrokeColor(getContext());
            }

            @Override
            public int getTextColor(int day) {
                int depoch = mMonthBeginDepoch + day; depoch--;
                log("depoch " + depoch);

                Record r = mDc.getCalendarRecord(depoch);
                if (r == null) {
                    return Color.TRANSPARENT;
                }

                log("r GOT " + depoch);

                // The flag is true only for days after today (depoch > mToday).
                return r.getTextColor(getContext(), !(depoch <= mToday));
            }
        });

        icv.setOnClickedListener(selectedDay -> {
            if (hostFragment == null) {
                return;
            }
            PageHome hostPageHome = (PageHome)hostFragment;
            MainActivity hostActivity = (MainActivity)getHost();

            // While there is no info data, a tap opens the guide's last page instead of scrolling.
            if (mDc.getInfoList().size() <= 0) {
                GuideActivity.showLastPage(hostActivity);
                return;
            }

            // A selected day of 0 or less scrolls to depoch 0. Otherwise, with the month starting
            // at 19000, day 3 gives 19002.
            int depoch = 0;
            if (selectedDay > 0) {
                depoch = mMonthBeginDepoch + selectedDay; depoch--;
            }
            hostPageHome.scrollToDepoch(depoch);
        });

        update();
    }

    @Override
    public void update() {
        log("update");

        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }

        int today = STimestamp.getDepoch();
        // The recalculation and updateAtPeriodChanged run only when the day changes between
        // updates, not on every refresh.
        if (today != mToday) {
            mToday = today;
            mMonthBeginDepoch = STimestamp.getMonthBeginDepoch(mToday);
            log("mMonthBeginDepoch " + mMonthBeginDepoch);

            mDc.updateAtPeriodChanged(mToday);
        }

        updateIcv();

        setupPanel();
    }

    private void updateIcv() {
        MainActivity host = (MainActivity)getHost();
        // updateInfoData runs first, so the pad info and both lists read next reflect the current
        // records.
        mDc.updateInfoData(host);
        IndicatorView.PadInfo padInfo = mDc.getPadInfo();
        SparseArray<IndicatorView.Info> infoList = mDc.getInfoList();
        SparseArray<IndicatorView.Info> ovuList = mDc.getOvulationList();

        IndicatorView icv = findViewById(R.id.icv_pnl_indicator);
        icv.update(padInfo, infoList, ovuList);
    }

    private void setupPanel() {
        if (hostFragment == null) {
            return;
        }

        PageHome hostPageHome = (PageHome)hostFragment;

        // The panel is only set up while PageHome shows its panel page.
        if (!hostPageHome.atPanelPage()) {
            return;
        }

        Record r = mDc.getCalendarRecord(mToday);

        hostPageHome.setupPanel(r, new PanelView.EventHandler() {
                    @Override
                    public void onPeriodChanged(Record change) {
                        log("onPeriodChanged");

                        MainActivity host = (MainActivity)getHost();
                        if (host == null) {
                            return;
                        }

                        // A period edit goes through checkInPeriodAndSave. Once that completes,
                        // period data is rebuilt from the changed day, that depoch is marked for
                        // update with depNull as the second argument, and the indicator is
                        // redrawn.
                        DataController.major(host).checkInPeriodAndSave(change, () -> {
                            DataController.major(host).updateAtPeriodChanged(change.depoch);
                            hostPageHome.setToUpdateDepoch(change.depoch, STimestamp.depNull());
                            updateIcv();
                        });
                    }
                    @Override
                    public void onRecordChanged(Record change) {
                        log("onRecordChanged");

                        MainActivity host = (MainActivity)getHost();
                        if (host == null) {
                            return;
                        }

                        // A plain record edit refreshes only that day's calendar cell rather than
                        // rebuilding the period data.
                        DataController.major(host).saveRecord(change, () -> {
                            DataController.major(host).updateCalCellRecord(change.depoch);
                            hostPageHome.setToUpdateDepoch(change.depoch);
                            updateIcv();
                        });
                    }
                    @Override
                    public void onDismissed() {
                        // Uses getActivity() rather than getHost(), and shows the ad only when the
                        // fragment is attached.
                        MainActivity activity = (MainActivity)getActivity();
                        if (activity != null) {
                            activity.showInterstitialAd();
                        }
                    }
                });
    }

    private static void log(String msg) {
    }
}
