/*
 * Calendar sub-page of the home tab that keeps the record of the selected day in mRecord and feeds
 * it to the panel owned by PageHome. update chooses the selected day or today, consumes a pending
 * target day left on PageHome and schedules a cell refresh. Edits made in the panel are saved
 * through DataController, after which the affected calendar cells are redrawn. Every panel call is
 * skipped unless home reports that the calendar page is current.
 */
package com.pridator.period;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.STimestamp;

public class PageCalendar extends SubPageFragment {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageCalendar";

    /**
     * Lower bound of the calendar range; the upper bound is passed as depNull.
     */
    private static final int CALENDAR_BEGIN_DEPOCH = 10957; //2000-1-1

    private DataController mDc;
    private Record mRecord;
    private int mMonthBeginDepoch = STimestamp.depNull();
    /**
     * Last day seen by update, used to notice that the date has rolled over since the previous
     * refresh.
     */
    private int mToday = STimestamp.depNull();

    public PageCalendar() { super(R.layout.page_calendar); }

    @Override
    protected void init() {
        log("init");

        mToday = STimestamp.getDepoch();

        final MainActivity mainActivity = (MainActivity) getHost();
        // With no host, mDc is never set and the calendar handler is never installed.
        if (mainActivity == null) return;

        mDc = DataController.major(mainActivity);

        final CalendarView cav = findViewById(R.id.cav_record_calendar);
        cav.setEventHandler(new SCalendarView.EventHandler() {
            @Override
            public void onScrollStatusChanged(boolean scrolling) {
            }

            @Override
            public void onPageChanged(int monthBeginDepoch) {
                mMonthBeginDepoch = monthBeginDepoch;
            }

            @Override
            public void onBlankClicked() {
            }

            @Override
            public boolean onSelected(final int depoch, int startDepoch, int endDepoch) {
                log("onSelected " + depoch + ", " + startDepoch + ", " + endDepoch);
                // Relies on update having already set mRecord. Picking a different day reloads its
                // record and refreshes the panel; picking the same day again pops the panel up
                // only when both range bounds are positive.
                if (mRecord.depoch != depoch) {
                    mRecord = mDc.getCalendarRecord(depoch);
                    updatePanel();
                } else {
                    if ((startDepoch > 0) && (endDepoch > 0)) {
                        showPanel();
                    }
                }
                return true;
            }
        });
        cav.setDepochRange(CALENDAR_BEGIN_DEPOCH, STimestamp.depNull());

        update();
    }

    @Override
    public void update() {
        log("update");
        log("mMonthBeginDepoch " + mMonthBeginDepoch);

        final CalendarView cav = findViewById(R.id.cav_record_calendar);

        final int selectedDepoch = cav.getSelectedDepoch();
        final int today = STimestamp.getDepoch();
        // On a day change DataController recomputes from today before the record is loaded, so the
        // record reflects the new date.
        if (today != mToday) {
            mToday = today;
            mDc.updateAtPeriodChanged(today);
        }
        final int dep = (STimestamp.isDepNull(selectedDepoch) ? today : selectedDepoch);
        mRecord = mDc.getCalendarRecord(dep);

        final PageHome home = (PageHome) hostFragment;
        if (home != null) {
            // For a selection on or before today, a pending target from PageHome is consumed once
            // (reset to depNull), selected if it differs from the loaded record, and scrolled to.
            // With no selection or a future one, today is selected instead.
            if (!STimestamp.isDepNull(selectedDepoch) && selectedDepoch <= today) {
                final int pendDepoch = home.getTargetDepoch();
                if (!STimestamp.isDepNull(pendDepoch)) {
                    home.setTargetDepoch(STimestamp.depNull());
                    if ((mRecord != null) && (mRecord.depoch != pendDepoch)) {
                        cav.select(pendDepoch);
                    }
                    cav.scrollTo(pendDepoch);
                }
            } else {
                cav.select(today);
            }
        }
        cvUpdateRange(cav, STimestamp.depNull(), STimestamp.depNull());

        setupPanel();
    }

    private void setupPanel() {
        if (hostFragment == null) return;
        final PageHome home = (PageHome) hostFragment;

        if (!home.atCalendarPage()) return;

        // Period edits go through checkInPeriodAndSave and then redraw cells from that day onward;
        // single-record edits go through saveRecord and redraw only that day's cell. The redraws
        // run in the save callbacks so they see the saved data.
        home.setupPanel(mRecord, new PanelView.EventHandler() {
            @Override
            public void onPeriodChanged(Record record) {
                if ((record != null) && !STimestamp.isDepNull(record.depoch)) {
                    final MainActivity mainActivity = (MainActivity) getHost();
                    if (mainActivity == null) return;
                    DataController.major(mainActivity).checkInPeriodAndSave(record, () -> {
                        DataController.major(mainActivity).updateAtPeriodChanged(record.depoch);
                        final CalendarView cav = findViewById(R.id.cav_record_calendar);
                        cvUpdateRange(cav, record.depoch, STimestamp.depNull());
                    });
                }
            }

            @Override
            public void onDismissed() {
                // Unlike the other callbacks this uses getActivity, and it only shows an
                // interstitial ad after the panel is dismissed.
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) mainActivity.showInterstitialAd();
            }

            @Override
            public void onRecordChanged(Record record) {
                if ((record != null) && !STimestamp.isDepNull(record.depoch)) {
                    final MainActivity mainActivity = (MainActivity) getHost();
                    if (mainActivity == null) return;
                    DataController.major(mainActivity).saveRecord(record, () -> {
                        DataController.major(mainActivity).updateCalCellRecord(record.depoch);
                        final CalendarView cav = findViewById(R.id.cav_record_calendar);
                        cav.update(record.depoch);
                    });
                }
            }
        });
    }

    private void cvUpdateRange(final CalendarView cav, final int startDepoch, final int endDepoch) {
        if (cav == null) return;
        // Posted to the view's message queue, so the refresh runs after the current event or
        // layout pass instead of inside it.
        cav.post(() -> {
            cav.updateExisted(startDepoch, endDepoch);
        });
    }

    /**
     * Does nothing unless a host fragment exists and home is on the calendar page.
     */
    private void updatePanel() {
        if (hostFragment == null) return;
        final PageHome home = (PageHome) hostFragment;

        if (!home.atCalendarPage()) return;

        home.updatePanel(mRecord);
    }

    private void showPanel() {
        if (hostFragment == null) return;
        final PageHome home = (PageHome) hostFragment;

        if (!home.atCalendarPage()) return;

        home.showPanel();
    }

    private static void log(String msg) {
    }
}
