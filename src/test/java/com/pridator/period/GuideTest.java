/*
 * Drives the first-run guide on a fresh install through Robolectric, from the launcher start to
 * what gets stored. `launch` starts `LaunchActivity`, follows the intent it fires into
 * `MainActivity` and waits on `drain` until the database queue and the main looper have settled.
 * Each test then builds `GuideActivity` from the intent `MainActivity` started and works its pages
 * through `pick` and `press`. `rows` reads the records table straight from the database file, so
 * the tests check what was saved, not what the screens hold. `setUp` runs before every test and
 * `tearDown` after, so each test starts with no `DataController` singleton.
 */
package com.pridator.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.widget.SDatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The first-run guide from MainActivity on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @After
    public void tearDown() {
        // `setUp` moves Robolectric's clock to the real date. Without this, the main thread's
        // animation clock would carry that time into the next test and its scrolls would never
        // end.
        MainRun.dropAnimationClock();
    }

    @Before
    public void setUp() {
        // The framework's widgets (DatePicker) read Robolectric's clock, the app reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Drops the `DataController` singleton so this test's activities build a new one on its
        // own fresh files instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DataController.class, "sInstance", null);
    }

    /** Waits for the database jobs queued so far and runs what they post to the main thread. */
    static void drain() throws InterruptedException {
        // Three rounds let a chain of job, main-thread callback and follow-up job settle; a
        // callback that queues another job is only covered by a later round.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // A marker job on the same database queue; its latch opening means the worker has
            // reached it. It returns null and is started with a null callback, so it adds nothing
            // but the signal.
            SDataTask.db().work(() -> { latch.countDown(); return null; }).start(null);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            // Runs what the finished jobs posted to the main thread, for up to one second of
            // looper time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The stored records as "depoch:type" lines. */
    static String rows(Context context) {
        StringBuilder sb = new StringBuilder();
        // Opens the app's database file with flags 0, which is `SQLiteDatabase.OPEN_READWRITE`.
        // This reads the stored rows independently of the app's own data layer.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("slf.mperiod").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT depoch, type FROM records ORDER BY depoch", null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "\n" : "").append(c.getInt(0)).append(':').append(c.getInt(1));
        }
        db.close();
        // An empty table gives "", and rows are joined by newlines in depoch order, e.g.
        // "20100:1".
        return sb.toString();
    }

    /** The app as the launcher starts it: LaunchActivity hands over to MainActivity. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        // The package's launch intent targets `LaunchActivity`, as a launcher tap would, so the
        // test goes through the real hand-over.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        ActivityController<MainActivity> mc =
                Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // `MainActivity` loads its data asynchronously, so the guide intent and the stored state
        // are checked only after the queue drains.
        drain();
        return mc;
    }

    private static boolean guideStarted(MainActivity main) {
        // Empties the started-activity queue while searching, so later calls see nothing of what
        // was skipped. An intent without a component never matches.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (GuideActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static Intent startedGuide(MainActivity main) {
        // Takes only the next started intent, which must be the guide's, so no other activity may
        // have been started before it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A user's pick: the picker's own change path, which calls the listener. */
    private static void pick(NumberPicker picker, int value) {
        // `setValueInternal` with `notify` set to true runs the same path as a scroll and calls
        // the value-change listener, which `setValue` would not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private static void press(GuideActivity guide, int id) {
        guide.findViewById(id).performClick();
        // The one-second idle lets the page change started by the click finish before the caller
        // reads the page index or texts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void startNowSavesTheChosenStartAndTheRingShowsIt() throws Exception {
        ActivityController<MainActivity> mc = launch();
        MainActivity main = mc.get();
        // No notification permission is asked while the guide still has to be shown.
        assertNull(shadowOf(main).getLastRequestedPermission());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, startedGuide(main)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Page 0 takes the period length and page 1 the cycle length. Each button press moves on
        // one page, so after two presses the last page (index 2) shows both values.
        pick(guide.findViewById(R.id.snp_guide_period), 4);
        press(guide, com.velsadex.slib.R.id.slib_atg_stb_button);
        pick(guide.findViewById(R.id.snp_guide_cycle), 30);
        press(guide, com.velsadex.slib.R.id.slib_atg_stb_button);
        assertEquals(2, guide.getCurPageIndex());
        assertEquals("Period lasts 4 days, cycle is 30 days",
                ((TextView) guide.findViewById(R.id.tv_guide_sub_title2)).getText().toString());
        TextView button = guide.findViewById(com.velsadex.slib.R.id.slib_atg_stb_button);
        assertEquals(guide.getString(com.velsadex.slib.R.string.slib_start_now), button.getText().toString());

        Calendar c = Calendar.getInstance();
        SDatePicker picker = guide.findViewById(R.id.sdp_guide_last);
        // Days after today cannot be picked.
        picker.updateDate(c.get(Calendar.YEAR) + 1, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // After asking for a date one year ahead, the picker must hold today's date, so the later
        // cap wins over the requested year.
        assertEquals(c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH),
                picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
        c.add(Calendar.DAY_OF_MONTH, -10);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // On the last page the button is "start now", which saves the picked date and finishes the
        // guide.
        button.performClick();
        drain();
        assertTrue(guide.isFinishing());
        // The single stored record is the picked day, 10 days before today, with type 1.
        assertEquals((STimestamp.getDepoch() - 10) + ":1", rows(main));
        // Saving a start date must also leave at least one notification scheduled.
        assertFalse(SNotifyController.getInstance().isEmpty());

        // Back on the home pad: cycle 30, day 11, ovulation on day 16, fertile window from day 11.
        mc.pause().resume();
        drain();
        IndicatorView icv = main.findViewById(R.id.icv_pnl_indicator);
        // `mPadInfo` is private, so the pad's shown texts are read by reflection.
        IndicatorView.PadInfo pad = ReflectionHelpers.getField(icv, "mPadInfo");
        assertEquals(main.getString(R.string.to_egg_day), pad.label2);
        // 5 is the distance from day 11 to the ovulation day 16.
        assertEquals("5", pad.cont);
        assertEquals(main.getString(R.string.now_in_danger_zone), pad.desc);
    }

    @Test
    public void aRecreatedGuideStillUpdatesItsPages() throws Exception {
        // The guide comes from the intent that the first launch's `MainActivity` started, as in a
        // real first run.
        ActivityController<GuideActivity> gc = Robolectric.buildActivity(GuideActivity.class, startedGuide(launch().get())).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pick(gc.get().findViewById(R.id.snp_guide_period), 4);
        press(gc.get(), com.velsadex.slib.R.id.slib_atg_stb_button);
        // The cycle picker is left untouched, so the last page must show the default cycle of 28
        // with the picked period of 4.
        press(gc.get(), com.velsadex.slib.R.id.slib_atg_stb_button);
        // Turned: the pager brings back its pages, which still get their updates.
        gc.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The page index is kept across recreation; it is not reset to the first page.
        assertEquals(2, gc.get().getCurPageIndex());
        assertEquals("Period lasts 4 days, cycle is 28 days",
                ((TextView) gc.get().findViewById(R.id.tv_guide_sub_title2)).getText().toString());
    }

    @Test
    public void skipSavesNothingAndTheGuideDoesNotComeBack() throws Exception {
        MainActivity main = launch().get();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, startedGuide(main)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Skip finishes the guide from the first page without any date picked.
        press(guide, com.velsadex.slib.R.id.slib_atg_stb_skip);
        assertTrue(guide.isFinishing());
        // Nothing is written: the records table stays empty.
        assertEquals("", rows(main));

        // The second launch uses the same files as the first, so the finished guide is remembered
        // there.
        MainActivity again = launch().get();
        assertFalse(guideStarted(again));
        // With the guide done, the main activity asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }
}
