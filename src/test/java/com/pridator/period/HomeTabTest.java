/*
 * Exercises the Home tab of a running `MainActivity` through its real views and storage, with
 * Robolectric. `setUp` starts the activity on fresh files, waits on `GuideTest.drain` and clears
 * the activities it started. Records are put in place through `keep`, which saves through
 * `DataController` and makes the page reload. Helpers reach into private view state by reflection:
 * pad texts, calendar cell paints and ring colours. Other helpers find calendar cells by paging
 * the month view, tap ring days by angle, and read the stored row straight from the database. Each
 * test then drives taps, drags and dialog picks and checks the views and the database together.
 */
package com.pridator.period;

import static com.pridator.period.DataControllerTest.begin;
import static com.pridator.period.GuideTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.calendarview.SCalendarPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The Home tab from the running MainActivity: ring and pad, month calendar, subpage
 * switch, day panel, period begin/end and the day record dialog. Settings are the defaults:
 * period 5 days, cycle 28 days.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Ids of the calendar's previous-month and next-month arrows, which live in the shared
     * library's layout.
     */
    private static final int SLIB_PREV = com.velsadex.slib.R.id.slib_cv_sib_prev;
    private static final int SLIB_NEXT = com.velsadex.slib.R.id.slib_cv_sib_next;

    /**
     * State shared by the helpers and set fresh by `setUp` for each test.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity main;
    private DataController dc;
    /**
     * Today's depoch, taken once in `setUp`. A test running across midnight would compare against
     * the earlier day.
     */
    private int today;

    @After
    public void tearDown() {
        MainRun.dropAnimationClock();
    }

    @Before
    public void setUp() throws Exception {
        // The framework's widgets read Robolectric's clock, the app reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A new `DataController` singleton per test, so nothing cached from an earlier test's
        // files is reused.
        ReflectionHelpers.setStaticField(DataController.class, "sInstance", null);
        today = STimestamp.getDepoch();
        // Built directly, not through `LaunchActivity`; the activities it starts on a fresh
        // install are emptied from the queue below.
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        main = mc.get();
        drain();
        // Obtained after `drain`, so it is the instance `MainActivity` created while preparing its
        // data.
        dc = DataController.major(main);
        // A window a finger has touched is in touch mode: arrows page instead of moving focus.
        ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    /** Records kept from an earlier use of the app; the page is shown again. */
    private void keep(Record r) throws InterruptedException {
        // Saves with a null callback, so `drain` is what waits for the write.
        dc.saveRecord(r, null);
        drain();
        // After the saved records are cleared here, pausing and resuming makes the page load them
        // again as on a later start of the app.
        dc.clearCalendarRecords();
        mc.pause().resume();
        drain();
    }

    private void click(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        drain();
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, so the view sees a tap and not a drag or a
        // long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private IndicatorView icv() {
        return main.findViewById(R.id.icv_pnl_indicator);
    }

    private IndicatorView.PadInfo pad() {
        return ReflectionHelpers.getField(icv(), "mPadInfo");
    }

    /** Taps day 1..maxDays of the ring, in the middle of the ring's band. */
    private void tapRing(int day) {
        IndicatorView v = icv();
        float w = v.getWidth(), h = v.getHeight();
        // Radius of the ring's band middle: half the width, less half the width/height difference
        // when the view is wider than tall, less half of 44 dp and another 16 dp. E.g. `w` = 400
        // and `h` = 300 give 200 − 50 − dp2Px(22) − dp2Px(16).
        float r = w / 2 - (h < w ? (w - h) / 2 : 0) - SScreen.dp2Px(44) / 2f - SScreen.dp2Px(16);
        // Day 1 starts at −88° (screen y points down, so near the top) and each day spans
        // 360/maxDays degrees; the tap goes to the day's centre. With 28 days, day 1 is at −88 +
        // 0.5·12.86 ≈ −81.6°.
        double a = Math.toRadians(-88 + (day - 0.5) * 360.0 / pad().maxDays);
        tap(v, (float) (w / 2 + Math.cos(a) * r), (float) (h / 2 + Math.sin(a) * r));
    }

    private CalendarView cav() {
        return main.findViewById(R.id.cav_record_calendar);
    }

    /** The cell of day d, paging the calendar there with its arrows. */
    private CalendarCellView cell(int d) throws InterruptedException {
        CalendarView cav = cav();
        int month = STimestamp.getMonthBeginDepoch(d);
        // Pages one month per arrow click towards the target, at most 24 times, so a day more than
        // two years away is never reached.
        for (int i = 0; i < 24 && cav.getCurMonthBegin() != month; i++) {
            cav.findViewById(cav.getCurMonthBegin() > month ? SLIB_PREV : SLIB_NEXT).performClick();
            drain();
        }
        ViewGroup pager = cav.findViewById(com.velsadex.slib.R.id.slib_cv_cvp_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            SCalendarPage page = (SCalendarPage) pager.getChildAt(i);
            // The pager also holds pages for neighbouring months; only the page whose begin equals
            // the target month is searched.
            if (page.getBeginDepoch() != month) continue;
            for (int j = 0; j < page.getChildCount(); j++) {
                CalendarCellView c = (CalendarCellView) page.getChildAt(j);
                // Cells are matched by their day-of-month text, e.g. d = month + 4 matches "5".
                // Only cells of the target page are searched.
                if (String.valueOf(d - month + 1).equals(ReflectionHelpers.getField(c, "mTxt"))) return c;
            }
        }
        // Reached when no cell on the target page has that day's text.
        throw new AssertionError("no cell for " + d);
    }

    private static int bg(CalendarCellView c) {
        Paint p = ReflectionHelpers.getField(c, "mPaintBg");
        // `mPaintBg` is either filled (background) or stroked (outline); `bg` gives the colour
        // only when filled, `outline` only when stroked, and 0 otherwise.
        return p.getStyle() == Paint.Style.STROKE ? 0 : p.getColor();
    }

    private static int outline(CalendarCellView c) {
        Paint p = ReflectionHelpers.getField(c, "mPaintBg");
        return p.getStyle() == Paint.Style.STROKE ? p.getColor() : 0;
    }

    private static int dot(CalendarCellView c) {
        return ReflectionHelpers.<Paint>getField(c, "mPaintDot").getColor();
    }

    private static int text(CalendarCellView c) {
        return ReflectionHelpers.<Paint>getField(c, "textPaint").getColor();
    }

    private int color(int res) {
        return ContextCompat.getColor(main, res);
    }

    private String str(int res) {
        return main.getString(res);
    }

    private String panelText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The stored row of day d as "mood quantity color made_love prag_prot symptom note". */
    private String row(int d) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("slf.mperiod").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT mood, quantity, color, made_love, prag_prot, symptom, note FROM records WHERE depoch = ?",
                new String[]{String.valueOf(d)})) {
            // No row for the day gives null. A NULL column is appended by `StringBuilder` as
            // "null".
            if (!c.moveToNext()) return null;
            StringBuilder sb = new StringBuilder();
            // The seven columns in the order of the SELECT, separated by single spaces.
            for (int i = 0; i < 7; i++) sb.append(i > 0 ? " " : "").append(c.getString(i));
            return sb.toString();
        } finally {
            db.close();
        }
    }

    /** Taps cell pos of a record grid. */
    private static void pick(View root, int listId, int pos) throws InterruptedException {
        RecyclerView lv = root.findViewById(listId);
        // The item at `pos` must already be bound on screen; otherwise
        // `findViewHolderForAdapterPosition` returns null and the call fails.
        lv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        drain();
    }

    /** The names the panel's record grid shows. */
    private String panelGrid() {
        RecyclerView lv = main.findViewById(R.id.pnv_slv_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getItemCount(); i++) {
            View v = lv.findViewHolderForAdapterPosition(i).itemView;
            // Each item must be laid out, as in `pick`. Names are joined with commas in adapter
            // order, the add-record item first.
            sb.append(i > 0 ? "," : "").append(((TextView) v.findViewById(R.id.item_tv_symptom)).getText());
        }
        return sb.toString();
    }

    private float panelY() {
        // The panel's vertical offset: 0 is fully open, a positive value is the closed position.
        return main.findViewById(R.id.pnv_lay_panel).getTranslationY();
    }

    private void showCalendar() throws InterruptedException {
        click(R.id.svp_tv_calendar);
    }

    // ---- 1. ring and pad ----

    @Test
    public void padTellsTheCycleDayAndATapWithoutDataOpensTheGuidesLastPage() throws Exception {
        // With no data the pad invites a tap, and a tap on the ring opens the guide at its last
        // page (index 2).
        assertEquals(str(R.string.click_here), pad().cont);
        tapRing(1);
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(2, guide.getIntExtra("EXTRA_PAGE_NUM", 0));

        // Each case is {days since the begin, label, big text, description}. With the defaults
        // (period 5, cycle 28): 3 days ago is day 4 and the period ends today + 1; 10 ago is day
        // 11, 3 days before ovulation on day 14; 20 ago is day 21, 8 days before day 29; 35 ago is
        // 7 days late.
        Object[][] cases = {
                {0, str(R.string.st_period), "1", str(R.string.period_ends_at) + STimestamp.getDepMonthDayString(today + 4, true, false)},
                {3, str(R.string.st_period), "4", str(R.string.period_ends_at) + STimestamp.getDepMonthDayString(today + 1, true, false)},
                {10, str(R.string.to_egg_day), "3", str(R.string.now_in_danger_zone)},
                {13, str(R.string.to_egg_day), str(R.string.slib_today), str(R.string.today_is_egg_day)},
                {20, str(R.string.to_period), "8", str(R.string.now_in_safe_zone)},
                {35, str(R.string.st_late), "7", str(R.string.to_record)},
                {60, str(R.string.late_long_hint), str(R.string.click_here), ""},
        };
        for (Object[] c : cases) {
            int b = today - (int) c[0];
            keep(begin(b));
            String at = "begin " + c[0] + " days ago";
            assertEquals(at, c[1], pad().label2);
            assertEquals(at, c[2], pad().cont);
            assertEquals(at, c[3], pad().desc);
            // A blank record for the begin day is saved before the next case; the pad values of
            // each case assume its own begin alone.
            keep(new Record(b));
        }
    }

    @Test
    public void ringTapOnAPastDayShowsThatDayInTheCalendarAndPanel() throws Exception {
        keep(begin(today - 3));
        int curDay = pad().curDay;
        // At least day 1 of the ring is tapped, even when `curDay` is below 1.
        int day = Math.max(1, curDay);
        int d = today - curDay + day - 1;
        tapRing(day);
        drain();

        SubViewPager svp = main.findViewById(R.id.svp_home_subpages);
        // A ring tap switches to the calendar subpage and selects the tapped day there and in the
        // panel.
        assertTrue(svp.atCalendarPage());
        assertEquals(d, cav().getSelectedDepoch());
        assertTrue(ReflectionHelpers.<Boolean>getField(cell(d), "selected"));
        assertEquals(new Record(d).getDateString(), panelText(R.id.pnv_tv_date));
    }

    // ---- 2. month calendar ----

    @Test
    public void calendarCellsShowThePeriodItsPredictionTheFertileWindowOvulationAndTheRecordDot() throws Exception {
        // With the defaults, the period covers b..b+4 and b+5 is clear. Day 10 (b+9) is in the
        // fertile window, ovulation is day 14 (b+13) and the next period is predicted on day 29
        // (b+28).
        int b = today - 10;
        keep(begin(b));
        Record sad = new Record(b + 6);
        // Any stored record gives the cell a dot, so a record with only a mood is enough.
        sad.mood = 3;
        keep(sad);
        showCalendar();

        assertEquals(color(R.color.colorPeriod), bg(cell(b)));
        assertEquals(color(R.color.colorPeriod), bg(cell(b + 4)));
        assertEquals(0, bg(cell(b + 5)));
        assertEquals(color(R.color.colorTextCalEggDays), text(cell(b + 9)));
        assertEquals(color(R.color.colorEggDay), bg(cell(b + 13)));
        assertEquals(color(R.color.colorPeriod), outline(cell(b + 28)));
        assertEquals(color(R.color.colorSymptom), dot(cell(b + 6)));
        assertEquals(0, dot(cell(b + 5)));

        // A future day cannot be selected.
        cell(today).performClick();
        // Tapping tomorrow after today leaves the selection on today.
        cell(today + 1).performClick();
        drain();
        assertEquals(today, cav().getSelectedDepoch());

        // Paging back stops at 2000-01.
        CalendarView cav = cav();
        int last = 0;
        // Clicks back until the month stops changing, bounded at 400 clicks; the short idle lets
        // each page change finish.
        for (int i = 0; i < 400 && cav.getCurMonthBegin() != last; i++) {
            last = cav.getCurMonthBegin();
            cav.findViewById(SLIB_PREV).performClick();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(10957, cav.getCurMonthBegin());
    }

    // ---- 3. ring <-> calendar ----

    @Test
    public void labelsAndSwipeSwitchSubpagesAndThePanelServesTheFrontOne() throws Exception {
        // Tapping the calendar label swaps the label colours and the bar under each label.
        SubViewPager svp = main.findViewById(R.id.svp_home_subpages);
        showCalendar();
        assertTrue(svp.atCalendarPage());
        assertEquals(color(R.color.colorTextLabSel), ((TextView) main.findViewById(R.id.svp_tv_calendar)).getCurrentTextColor());
        assertEquals(color(R.color.colorTextLabDim), ((TextView) main.findViewById(R.id.svp_tv_panel)).getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.svp_v_calendar_bar).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.svp_v_panel_bar).getVisibility());
        // Selecting yesterday on the calendar puts its date in the panel.
        cell(today - 1).performClick();
        drain();
        assertEquals(new Record(today - 1).getDateString(), panelText(R.id.pnv_tv_date));

        ViewPager2 vp = main.findViewById(R.id.svp_vp_sub_page);
        vp.beginFakeDrag();
        // A fake drag of 60% of the width, more than half a page, settles on the ring subpage.
        vp.fakeDragBy(vp.getWidth() * 0.6f);
        vp.endFakeDrag();
        drain();
        assertTrue(svp.atPanelPage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.svp_v_panel_bar).getVisibility());
        // Back on the ring subpage, the panel serves today, not the day picked on the calendar.
        assertEquals(new Record(today).getDateString(), panelText(R.id.pnv_tv_date));
        // The panel's begin mark now goes to today and the ring shows it.
        click(R.id.pnv_lay_ctrl);
        assertEquals(str(R.string.st_period), pad().label2);
        assertEquals("1", pad().cont);
    }

    // ---- 4. day panel ----

    @Test
    public void panelOpensAndClosesAndShowsTheDaysDateMarkRecordAndNote() throws Exception {
        // A mood and a note, so the panel shows both a grid item and a note line for today.
        Record r = new Record(today);
        r.mood = 1;
        r.note = "walked";
        keep(r);
        assertEquals(r.getDateString(), panelText(R.id.pnv_tv_date));
        assertEquals(str(R.string.period_begin), panelText(R.id.pnv_tv_ctrl));
        assertEquals(str(R.string.addrecord) + "," + str(R.string.mood_happy), panelGrid());
        assertEquals(str(R.string.note) + ": walked", panelText(R.id.pnv_tv_note));

        // Before any tap the panel rests at its closed offset, which must be above 0.
        float down = panelY();
        assertTrue(down > 0);
        click(R.id.pnv_lay_handle);
        assertEquals(0f, panelY(), 0f);
        View mask = main.findViewById(R.id.pnv_lay_mask);
        // With the panel open, the mask behind it is a dimming colour; tapping it closes the
        // panel.
        assertEquals(0x7f000000, ((ColorDrawable) mask.getBackground()).getColor());
        mask.performClick();
        drain();
        assertEquals(down, panelY(), 0f);
        click(R.id.pnv_lay_handle);
        // A tap while the panel slides down turns it back up from where it is.
        View handle = main.findViewById(R.id.pnv_lay_handle);
        // The first tap opens and the second, before the slide ends, turns it back down; without
        // idling, the panel is caught part-way and is still above the closed offset.
        handle.performClick();
        handle.performClick();
        assertTrue(panelY() < down);
        drain();
        click(R.id.pnv_lay_handle);
        assertEquals(down, panelY(), 0f);

        // On the calendar a second tap on the selected day pops the panel up.
        showCalendar();
        cell(today).performClick();
        drain();
        // Today is already selected, so this tap on its cell opens the panel fully.
        assertEquals(0f, panelY(), 0f);
    }

    // ---- 5. period begin and end from the panel ----

    @Test
    public void beginAndEndMarkedInThePanelRecolourCalendarAndRing() throws Exception {
        int b = today - 3;
        showCalendar();
        // A past day is picked, so the mark button offers a period begin.
        cell(b).performClick();
        drain();
        assertEquals(str(R.string.period_begin), panelText(R.id.pnv_tv_ctrl));
        click(R.id.pnv_lay_ctrl);
        assertEquals(color(R.color.colorPeriod), bg(cell(b)));
        // An open period runs from its begin up to today; tomorrow gets only the predicted
        // outline.
        assertEquals(color(R.color.colorPeriod), bg(cell(today)));
        assertEquals(color(R.color.colorPeriod), outline(cell(today + 1)));

        cell(b + 1).performClick();
        drain();
        // A day inside the open period offers an end mark instead.
        assertEquals(str(R.string.period_end), panelText(R.id.pnv_tv_ctrl));
        click(R.id.pnv_lay_ctrl);
        assertEquals(color(R.color.colorPeriod), bg(cell(b + 1)));
        // Ending the period on b+1 clears b+2 onward.
        assertEquals(0, bg(cell(b + 2)));

        click(R.id.svp_tv_panel);
        IndicatorView.DisplayEventHandler ring = ReflectionHelpers.getField(icv(), "mDisplayEventHandler");
        // Ring day `curDay + 1` has no background colour after the period ended, and the pad now
        // counts towards ovulation.
        assertEquals(0, ring.getBgColor(pad().curDay + 1));
        assertEquals(str(R.string.to_egg_day), pad().label2);

        // Unmarking the begin clears the period.
        showCalendar();
        cell(b).performClick();
        drain();
        click(R.id.pnv_lay_ctrl);
        assertEquals(0, bg(cell(b)));
        click(R.id.svp_tv_panel);
        // With the begin removed there is no period left, so the pad is back to its no-data state.
        assertEquals(str(R.string.click_here), pad().cont);
    }

    // ---- 6. day record dialog ----

    @Test
    public void recordDialogSavesEachChoiceAndPanelAndCalendarShowThem() throws Exception {
        keep(begin(today - 1));
        showCalendar();
        // Item 0 of the panel grid is the add-record item, which opens the record dialog as a
        // fragment tagged "SymptomDialog".
        pick(main.getWindow().getDecorView(), R.id.pnv_slv_list, 0);
        Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SymptomDialog")).getDialog();
        View root = d.getWindow().getDecorView();
        pick(root, R.id.smp_dlg_slv_mood_list, 3);
        pick(root, R.id.smp_dlg_slv_quantity_list, 1);
        pick(root, R.id.smp_dlg_slv_color_list, 2);
        // The contraception list stays hidden until the love-making switch is turned on.
        assertEquals(View.GONE, d.findViewById(R.id.smp_dlg_slv_mlr_list).getVisibility());
        d.findViewById(R.id.smp_dlg_sis_ml).performClick();
        drain();
        assertEquals(View.VISIBLE, d.findViewById(R.id.smp_dlg_slv_mlr_list).getVisibility());
        pick(root, R.id.smp_dlg_slv_mlr_list, 2);
        // Symptom picks toggle independently, so two can be on at once.
        pick(root, R.id.smp_dlg_slv_symptoms_list, 0);
        pick(root, R.id.smp_dlg_slv_symptoms_list, 2);

        d.findViewById(R.id.smp_dlg_tv_note).performClick();
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(STextInputActivity.class.getName(), input.getComponent().getClassName());
        // The note is edited in a separate activity, capped at `NOTE_MAX_LENGTH`; its result is
        // fed back by hand.
        assertEquals(DataController.NOTE_MAX_LENGTH, input.getIntExtra("EXTRA_MAX_LEN", 0));
        shadowOf(main).receiveResult(input, 1, new Intent().putExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT, "slept badly"));
        drain();
        assertEquals("slept badly", ((TextView) d.findViewById(R.id.smp_dlg_tv_note)).getText().toString());

        // The stored row the test expects: mood 3, quantity 1, colour 3, made_love true, prag_prot
        // 32. Symptom positions 0 and 2 are stored as bits 12 and 1, and the note text last.
        assertEquals("3 1 3 true 32 " + ((1 << 12) | (1 << 1)) + " slept badly", row(today));
        assertEquals(String.join(",", str(R.string.addrecord), str(R.string.mood_sad), str(R.string.quantity_normal),
                str(R.string.color_red), str(R.string.mlr_pill), str(R.string.symptom13), str(R.string.symptom2)), panelGrid());
        assertEquals(str(R.string.note) + ": slept badly", panelText(R.id.pnv_tv_note));
        // The day keeps its period background, and a record dot is drawn in `colorFg`.
        assertEquals(color(R.color.colorPeriod), bg(cell(today)));
        assertEquals(color(R.color.colorFg), dot(cell(today)));

        // Every choice cleared again: the row goes, the day keeps its period colour.
        for (int[] p : new int[][]{{R.id.smp_dlg_slv_mood_list, 3}, {R.id.smp_dlg_slv_quantity_list, 1},
                {R.id.smp_dlg_slv_color_list, 2}, {R.id.smp_dlg_slv_symptoms_list, 0}, {R.id.smp_dlg_slv_symptoms_list, 2}}) {
            // Picking the same position again clears that choice.
            pick(root, p[0], p[1]);
        }
        d.findViewById(R.id.smp_dlg_sis_ml).performClick();
        d.findViewById(R.id.smp_dlg_tv_note).performClick();
        // An empty note result clears the note.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 1, new Intent().putExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT, ""));
        drain();
        // With every choice and the note cleared, the day's row is removed, while the period begin
        // from `keep` still colours the day.
        assertEquals(null, row(today));
        assertEquals(color(R.color.colorPeriod), bg(cell(today)));
        click(R.id.svp_tv_panel);
        IndicatorView.DisplayEventHandler ring = ReflectionHelpers.getField(icv(), "mDisplayEventHandler");
        assertEquals(color(R.color.colorPeriod), ring.getBgColor(pad().curDay + 1));
    }

    @Test
    public void aColourPickedAndClearedOnABeginDayLeavesNoDot() throws Exception {
        showCalendar();
        // The panel serves today, so this marks today as a period begin.
        click(R.id.pnv_lay_ctrl);
        pick(main.getWindow().getDecorView(), R.id.pnv_slv_list, 0);
        View root = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SymptomDialog")).getDialog().getWindow().getDecorView();
        pick(root, R.id.smp_dlg_slv_color_list, 2);
        // The second pick of the same colour clears it, leaving only the add-record item and no
        // dot.
        pick(root, R.id.smp_dlg_slv_color_list, 2);
        assertEquals(str(R.string.addrecord), panelGrid());
        assertEquals(0, dot(cell(today)));
    }
}
