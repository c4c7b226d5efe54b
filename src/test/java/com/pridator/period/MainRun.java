package com.pridator.period;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.velsadex.slib.info.SConfigsBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Test support: the app's MainActivity as the launcher starts it, on this test's fresh files
 * (guide done), after the given records were saved through DataController.
 */
public final class MainRun {
    private MainRun() {
    }

    /**
     * Each value is a day number: zero or above saves a period begin on that day, below zero a
     * period end on day -d.
     */
    public static ActivityController<MainActivity> start(int... begins) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Field f = DataController.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        // Clears the static instance so this run builds a new controller on this test's files, not
        // one an earlier test left.
        f.set(null, null);
        SConfigsBase.load(ctx);
        // The guide was gone through and notifications allowed: nothing opens on top at start.
        SConfigsBase.setGuideStepId(100);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        for (int d : begins) {
            Record r = new Record(Math.abs(d));
            if (d >= 0) r.setPeriodBegin(true); else r.togglePeriodEnd();
            // Each save is awaited, so the records are stored in the given order before the
            // activity starts.
            await(cb -> DataController.major(ctx).saveRecord(r, cb));
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // MainActivity is started from the launcher's intent, so it gets the same extras as a real
        // launch.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // The db jobs run in order: this one ends after MainActivity's own prepareData.
        await(cb -> DataController.major(ctx).prepareData(null, (err, data) -> cb.onDone()));
        return main;
    }

    /** Taps the i-th shown tab of the bottom bar. */
    public static void tab(MainActivity main, int i) {
        ViewGroup nav = main.findViewById(com.velsadex.slib.R.id.slib_avt_lay_nav);
        // A hidden child never reaches i-- because of the short-circuit, so i counts visible tabs
        // only: 2 is the third shown tab.
        int c = 0;
        while (nav.getChildAt(c).getVisibility() != View.VISIBLE || i-- > 0) c++;
        nav.getChildAt(c).performClick();
        // Lets the pager's scroll to a far tab run to its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs an asynchronous data job and waits for its callback on the main looper. */
    static void await(Consumer<DataController.ActionCallback> job) throws InterruptedException {
        // An array, since the lambda can only capture an effectively final local.
        boolean[] done = {false};
        job.accept(() -> done[0] = true);
        // At most 1000 rounds of 5 ms, about 5 s: the sleep gives the db thread time, and idle
        // runs its callback posted to the main looper.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("job finished", done[0]);
    }

    /**
     * For tests that move Robolectric's clock to the real date (the app reads the real clock): the
     * main thread's animation clock would keep that time into the next test, whose clock starts
     * near zero again, and its scrolls would never end.
     */
    static void dropAnimationClock() {
        ((ThreadLocal<?>) ReflectionHelpers.getStaticField(AnimationUtils.class, "sAnimationState")).remove();
    }
}
