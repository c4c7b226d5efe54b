/*
 * Home tab holding a sub-view pager of pages and a shared PanelView, and acting as the go-between
 * for them. Sub-pages read and clear a pending target day, read a day range to update, and drive
 * the panel through setupPanel, updatePanel and showPanel. The panel is sized only once its area
 * has a nonzero height, so its setup may wait for the first layout.
 */
package com.pridator.period;

import android.view.View;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.calendar.STimestamp;

public class PageHome extends SPageFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageHome";

    /**
     * Set by scrollToDepoch or setTargetDepoch; PageCalendar.update reads it and resets it to
     * depNull, so each target is applied only once.
     */
    private int mTargetDepoch = STimestamp.depNull();
    /**
     * Day range kept for sub-pages to read; the one-argument setter stores the same day as both
     * begin and end.
     */
    private int mToUpdateBegin = STimestamp.depNull();
    private int mToUpdateEnd = STimestamp.depNull();
    /**
     * True while the panel area has no height yet, so initPanel still has to run.
     */
    private boolean mLayoutPending;

    @Override
    public String name() {
        return "PageHome";
    }

    public PageHome() { super(R.layout.page_home); }

    @Override
    protected void init() {
        log("init");

        final MainActivity mainActivity = (MainActivity) getHost();
        if (mainActivity == null) return;

        final SubViewPager svp = findViewById(R.id.svp_home_subpages);
        svp.setup(mainActivity, this);

        // The panel stays hidden until initPanel has sized it.
        findViewById(R.id.pv_home_panel).setVisibility(View.GONE);

        final View areaView = findViewById(R.id.lay_home_panel_area);
        // Height is 0 before the first layout pass. The listener then runs initPanel once, and
        // mLayoutPending stops any later layout change from running it again.
        final int height = areaView.getHeight();
        if (height > 0) {
            mLayoutPending = false;
            initPanel(height);
        } else {
            mLayoutPending = true;
        }
        areaView.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
            if (mLayoutPending && (view.getHeight() > 0)) {
                mLayoutPending = false;
                initPanel(view.getHeight());
            }
        });
    }

    private void initPanel(int areaHeight) {
        final PanelView panelView = findViewById(R.id.pv_home_panel);
        panelView.setup((MainActivity) getActivity(), areaHeight);
        panelView.setVisibility(View.VISIBLE);
    }

    @Override
    public void update() {
        log("update");

        final SubViewPager svp = findViewById(R.id.svp_home_subpages);
        svp.updateCurrentPage();
    }

    @Override
    public void onRelease() {
        ((SubViewPager)findViewById(R.id.svp_home_subpages)).release();
        ((PanelView)findViewById(R.id.pv_home_panel)).release();
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are handled by the sub-pager; its result tells the caller whether the press
        // was consumed.
        return ((SubViewPager)findViewById(R.id.svp_home_subpages)).onBackPressed();
    }

    void showPanel() {
        ((PanelView)findViewById(R.id.pv_home_panel)).popUp();
    }

    void scrollToDepoch(int depoch) {
        // The target is stored before the pager moves to page 1, so that page's update can already
        // read it.
        mTargetDepoch = depoch;
        ((SubViewPager)findViewById(R.id.svp_home_subpages)).scrollToPage(1);
    }

    void setTargetDepoch(int depoch) { mTargetDepoch = depoch; }

    int getTargetDepoch() { return mTargetDepoch; }

    void clrTargetDepoch() { mTargetDepoch = STimestamp.depNull(); }

    void setToUpdateDepoch(int begin, int end) {
        mToUpdateBegin = begin;
        mToUpdateEnd = end;
    }

    void setToUpdateDepoch(int depoch) {
        mToUpdateBegin = depoch;
        mToUpdateEnd = depoch;
    }

    int getToUpdateBegin() { return mToUpdateBegin; }

    int getToUpdateEnd() { return mToUpdateEnd; }

    boolean atPanelPage() {
        return ((SubViewPager)findViewById(R.id.svp_home_subpages)).atPanelPage();
    }

    boolean atCalendarPage() {
        return ((SubViewPager)findViewById(R.id.svp_home_subpages)).atCalendarPage();
    }

    void setupPanel(Record record, PanelView.EventHandler eventHandler) {
        final PanelView panelView = findViewById(R.id.pv_home_panel);
        // The handler is set before update so any callback from the new record reaches the
        // caller's handler.
        panelView.setEventHandler(eventHandler);
        panelView.update(record);
    }

    void updatePanel(Record record) {
        final PanelView panelView = findViewById(R.id.pv_home_panel);
        panelView.update(record);
    }

    private static void log(String msg) {
    }
}
