/*
 * Tests the reminder notifications MainActivity posts, with a wall clock the test sets and cycle
 * 28. setUp clears the DataController singleton, grants POST_NOTIFICATIONS, keeps the notification
 * manager and its shadow, and picks tomorrow as the base day. Each test calls clock to set a time
 * on some day. It then calls start, which marks a period begin and launches the app. Next, minutes
 * advances the main looper so the minute ticks run, and notifications are checked by id: 1 for the
 * pre-period text, 2 for fertile, 3 for ovulation. Every reminder tested here fires at 13:30 on
 * the day before its event.
 */
package com.pridator.period;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * Reminders posted by the running MainActivity, cycle 28. The library's clock classes
 * (STimestamp, SAlarmService) are instrumented, so they read the clock this test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.velsadex.slib.calendar", "com.velsadex.slib.android"})
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager manager;
    private ShadowNotificationManager nm;
    /** A day after the real today, so the clock only moves on. */
    private int day;

    @Before
    public void setUp() {
        // Each test gets its own DataController, built fresh from the records this test saves.
        ReflectionHelpers.setStaticField(DataController.class, "sInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm = shadowOf(manager);
        day = STimestamp.getDepoch(System.currentTimeMillis() / 1000) + 1;
    }

    private static void clock(int depoch, int hour, int minute) {
        // The day's start in epoch seconds plus the hour and minute offset, made into milliseconds
        // with a long multiply so it cannot overflow int. For example, 13:28 adds 46800 + 1680 =
        // 48480 seconds.
        SystemClock.setCurrentTimeMillis((STimestamp.getDayBeginEpoch(depoch) + hour * 3600 + minute * 60) * 1000L);
    }

    /** The guide done and a period begin marked as the day panel does it, then the app started. */
    private MainActivity start(int begin) throws Exception {
        // Step 3 marks the guide as done, so the launch goes straight to the main screen.
        SConfigsBase.load(app);
        SConfigsBase.setGuideStepId(3);
        SNotifyController.getInstance().load();
        Record r = new Record(begin);
        r.setPeriodBegin(true);
        // The begin is saved through the same call the day panel uses, with no completion
        // callback, before the activity is launched.
        DataController.major(app).checkInPeriodAndSave(r, null);
        GuideTest.drain();
        return GuideTest.launch().get();
    }

    private static void minutes(int n) {
        // Idling the paused main looper for n minutes also moves the system clock by n minutes, so
        // minute ticks see the new time. From 13:28, one call reaches 13:29 and a second reaches
        // 13:30.
        ShadowLooper.idleMainLooper(n, TimeUnit.MINUTES);
    }

    private String text(int id) {
        // Reads the body text of the notification with this id; with no such notification the
        // lookup gives null and this throws.
        return nm.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String padCont(MainActivity main) {
        IndicatorView icv = main.findViewById(R.id.icv_pnl_indicator);
        // The indicator keeps its ring text in the private mPadInfo field, which is read by
        // reflection.
        return ReflectionHelpers.<IndicatorView.PadInfo>getField(icv, "mPadInfo").cont;
    }

    @Test
    public void prePeriodReminderAtItsTimeOnceAndATapOpensMain() throws Exception {
        // Begin on day-27 with cycle 28 puts the next period on day+1, so the pre-period reminder
        // belongs to day. Nothing is posted at 13:29; one notification appears at 13:30.
        clock(day, 13, 28);
        start(day - 27);
        minutes(1);
        assertEquals(0, nm.size());
        minutes(1);
        assertEquals(1, nm.size());
        assertEquals(app.getString(R.string.notify_p), text(1));

        Notification n = nm.getNotification(1);
        // Clearing the posted notification and passing two more minutes shows the reminder is not
        // posted again the same day.
        manager.cancelAll();
        minutes(2);
        assertEquals(0, nm.size());

        // Sending the content intent stands in for a tap. The activity it starts must be
        // MainActivity, marked as opened from a notification.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(true, opened.getBooleanExtra(SActivityBase.START_BY_NOTIFICATION_CLICK, false));
    }

    @Test
    public void fertileAndOvulationRemindersOnTheirDaysAndThePadFollowsTheDate() throws Exception {
        // Begin on day - 7: the fertile window opens on day + 1, ovulation is on day + 6.
        clock(day, 13, 29);
        MainActivity main = start(day - 7);
        // "6" is the count of days from day to ovulation on day+6. After the jump to day+5 it
        // reads "1".
        assertEquals("6", padCont(main));
        minutes(1);
        assertEquals(1, nm.size());
        assertEquals(app.getString(R.string.notify_f), text(2));

        // Jumping to day+5 at 13:29 and passing a minute reaches 13:30 on the day before
        // ovulation, so the ovulation reminder is added beside the fertile one.
        clock(day + 5, 13, 29);
        minutes(1);
        assertEquals(2, nm.size());
        assertEquals(app.getString(R.string.notify_o), text(3));
        // The minute tick saw the new day and the ring was redrawn for it.
        assertEquals("1", padCont(main));
    }

    @Test
    public void noReminderWithThePeriodReminderSwitchOff() throws Exception {
        clock(day, 13, 29);
        MainActivity main = start(day - 27);
        // The Me tab: the third tab shown in the bottom bar.
        ViewGroup nav = main.findViewById(com.velsadex.slib.R.id.slib_avt_lay_nav);
        // Counts only visible children. The post-increment makes the comparison true on the third
        // visible one, which is clicked.
        for (int i = 0, shown = 0; i < nav.getChildCount(); i++) {
            if (nav.getChildAt(i).getVisibility() == View.VISIBLE && shown++ == 2) nav.getChildAt(i).performClick();
        }
        // One second of idle lets the tab switch finish before the switch is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.sis_me_period_notify).performClick();
        assertEquals(false, Configs.needNotifyPeriod());
        // Two minutes carry the clock past 13:30, when the pre-period reminder would otherwise be
        // posted.
        minutes(2);
        assertEquals(0, nm.size());
    }
}
