/*
 * Checks the app's password lock by running MainActivity through MainRun and driving each
 * SPasswordActivity it opens by hand. The open helper only peeks at a parent's request for a
 * result and builds the screen from its intent; back later takes that request off the parent's
 * queue and sends the child's result through the parent's ActivityResultRegistry under its request
 * code. So each open is meant to be matched by one back on the same parent. Digits are typed by
 * clicking pad keys, and lock settings are read and set through SConfigsBase.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.core.view.ViewCompat;

import com.pridator.period.MainActivity;
import com.pridator.period.MainRun;
import com.velsadex.slib.R;
import com.velsadex.slib.account.SFindLocalPwdActivity;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.WithServer;

/**
 * The password lock of the running app: the Me tab switch, the check on a return from outside,
 * and the lock screen's refusals and ways out.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest extends WithServer {
    /** The password screen the activity has just opened. */
    private static SPasswordActivity open(Activity parent) {
        // Peeks, so the request stays queued for back to consume and read its request code.
        ShadowActivity.IntentForResult next = shadowOf(parent).peekNextStartedActivityForResult();
        assertEquals(SPasswordActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SPasswordActivity.class, next.intent).setup().get();
    }

    /** Hands a closed screen's result back to the one that opened it. */
    private static void back(ComponentActivity parent, Activity child) {
        assertTrue(child.isFinishing());
        // Takes the request the parent recorded, so the result is dispatched under the request
        // code its launcher registered with.
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        parent.getActivityResultRegistry().dispatchResult(request.requestCode,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void enter(Activity pad, String digits) {
        int[] keys = {R.id.slib_pwa_stb_0, R.id.slib_pwa_stb_1, R.id.slib_pwa_stb_2, R.id.slib_pwa_stb_3,
                R.id.slib_pwa_stb_4, R.id.slib_pwa_stb_5, R.id.slib_pwa_stb_6, R.id.slib_pwa_stb_7,
                R.id.slib_pwa_stb_8, R.id.slib_pwa_stb_9};
        // Each digit character picks its key by offset from '0', e.g. '3' gives index 3; the check
        // key is then pressed, even for an empty string.
        for (char c : digits.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        pad.findViewById(R.id.slib_pwa_sib_check).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the app with the lock on ("1234"). */
    private static ActivityController<MainActivity> lockedApp() throws Exception {
        ActivityController<MainActivity> run = MainRun.start();
        // What the Me tab switch stores (see switchSetsARepeatedPasswordAndTurnsTheLockOff), and an
        // app-open ad just shown, so no splash comes first on a return.
        SConfigsBase.setPassword("1234");
        SConfigsBase.setPasswordProtection(true);
        SConfigsBase.setOpenAdShowTimestamp(STimestamp.getCurEpoch());
        return run;
    }

    /** Leaves the app (home key) and comes back to it. */
    private static MainActivity leaveAndReturn(ActivityController<MainActivity> run) {
        // Runs the full background and foreground lifecycle on the same activity instance, which
        // run.get() then returns.
        run.pause().stop().restart().resume();
        return run.get();
    }

    @Test
    public void switchSetsARepeatedPasswordAndTurnsTheLockOff() throws Exception {
        MainActivity main = MainRun.start().get();
        MainRun.tab(main, 2);
        // Tab 2 is the Me tab.
        View lockSwitch = main.findViewById(com.pridator.period.R.id.pps_me_password_protection);
        String on = main.getString(R.string.slib_switch_on);

        lockSwitch.performClick();
        // No password yet: the check before setting goes straight on to creating one.
        SPasswordActivity check = open(main);
        // The create screen is opened by the check screen, not by main, so its request is looked
        // up there.
        SPasswordActivity create = open(check);
        // No digits: nothing to repeat yet.
        ShadowActivity.IntentForResult last = shadowOf(create).peekNextStartedActivityForResult();
        enter(create, "");
        // The same peeked request before and after shows that an empty entry started no repeat
        // screen.
        assertSame(last, shadowOf(create).peekNextStartedActivityForResult());
        enter(create, "1234");
        SPasswordActivity repeat = open(create);
        enter(repeat, "1234");
        // Results go back innermost first: repeat to create, create to check, check to main.
        back(create, repeat);
        back(check, create);
        back(main, check);
        assertTrue(SConfigsBase.needPasswordProtection());
        assertEquals("1234", SConfigsBase.getPassword());
        // The switch reports its on or off state through its state description.
        assertEquals(on, ViewCompat.getStateDescription(lockSwitch));

        lockSwitch.performClick();
        // Turning the lock off asks once for the current password; no create or repeat screen
        // follows.
        SPasswordActivity off = open(main);
        enter(off, "1234");
        back(main, off);
        assertFalse(SConfigsBase.needPasswordProtection());
        assertFalse(on.equals(ViewCompat.getStateDescription(lockSwitch)));
    }

    @Test
    public void returnFromOutsideAsksForThePasswordBehindACover() throws Exception {
        ActivityController<MainActivity> run = lockedApp();
        MainActivity main = run.get();
        View cover = main.findViewById(R.id.slib_avt_lay_password_protect);

        // A return from the app's own screen asks nothing.
        MainRun.tab(main, 2);
        main.findViewById(com.pridator.period.R.id.lay_me_setting).performClick();
        // Drops the settings screen's intent so the check after the return sees only what the
        // return itself starts.
        shadowOf(main).clearNextStartedActivities();
        leaveAndReturn(run);
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Pausing alone already raises the cover, before any stop.
        run.pause();
        assertEquals(View.VISIBLE, cover.getVisibility());
        run.stop().restart().resume();
        SPasswordActivity lock = open(main);
        enter(lock, "1234");
        back(main, lock);
        // After the right password the app stays open and the cover goes back to INVISIBLE.
        assertFalse(main.isFinishing());
        assertEquals(View.INVISIBLE, cover.getVisibility());
    }

    @Test
    public void wrongPasswordIsRefusedAndCancelClosesTheApp() throws Exception {
        MainActivity main = leaveAndReturn(lockedApp());
        SPasswordActivity lock = open(main);

        // 4321 is refused and the lock screen stays open.
        enter(lock, "4321");
        assertFalse(lock.isFinishing());
        // The entry is cleared after the error animation; the right one then passes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        enter(lock, "1234");
        assertTrue(lock.isFinishing());

        lock = open(main);
        // The lock's back key sets the cancel code, and main closes itself once that result
        // reaches it.
        lock.findViewById(R.id.slib_pwa_sib_back).performClick();
        assertEquals(SActivityBase.RESULT_CODE_SPX_PASSWORD_CANCEL, shadowOf(lock).getResultCode());
        back(main, lock);
        assertTrue(main.isFinishing());
    }

    @Test
    public void forgotPasswordIsOfferedOnlyWithAnAccountEmail() throws Exception {
        MainActivity main = leaveAndReturn(lockedApp());
        // Built straight from the peeked intent; this test hands no result back, so nothing
        // consumes the request.
        ActivityController<SPasswordActivity> lockRun = Robolectric.buildActivity(SPasswordActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup();
        View forgot = lockRun.get().findViewById(R.id.slib_pwa_stb_forget);
        assertEquals(View.GONE, forgot.getVisibility());

        SUsrAcc user = SUsrAcc.current();
        // An account with an id and an email; the pause and resume let the lock screen read it
        // again.
        user.id = 7;
        user.email = "user@example.com";
        user.save();
        lockRun.pause().resume();
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        assertEquals(SFindLocalPwdActivity.class.getName(),
                shadowOf(lockRun.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
