package com.pridator.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.NumberPicker;

import com.velsadex.slib.account.AccountFlow;
import com.velsadex.slib.account.SLoginActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.AccountRoutes;
import standin.WithServer;

/**
 * The period settings that follow the account (Params): uploaded from the Me page, applied at login.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamsTest extends WithServer {
    /**
     * Acts on the most recent dialog, which is the picker opened by the row click just before. The
     * idle after OK runs what the confirmation queued.
     */
    private static void setCycle(int days) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((NumberPicker) dlg.findViewById(R.id.slib_dlg_npk_np_value)).setValue(days);
        dlg.findViewById(R.id.slib_dlg_npk_stb_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cycleGoesToTheServerAfterTheDebounceAndComesBackAtLogin() throws Exception {
        // This test's own data controller, not one an earlier test left behind.
        Field f0 = DataController.class.getDeclaredField("sInstance");
        f0.setAccessible(true);
        f0.set(null, null);
        AccountFlow f = new AccountFlow();
        f.signUp("gus@example.com", "secret1");
        f.click(R.id.lay_me_cycle);
        setCycle(35);
        // Lets a second pass: the upload happens only after this delay, as the test name says.
        AccountFlow.later(1000);
        // Polls the server's stored params as JSON text until it contains the new cycle.
        AccountFlow.waitFor(() -> AccountRoutes.account("gus@example.com").get("params").toString().contains("\"periodCycle\":35"));

        // Logged out, the cycle changes on this device only; the calendar has shown its months.
        f.logOut();
        f.click(R.id.lay_me_cycle);
        setCycle(28);
        AccountFlow.later(1000);
        DataController dc = DataController.major(f.main());
        int today = STimestamp.getDepoch();
        Record begin = new Record(today);
        begin.setPeriodBegin(true);
        // A one-element array lets the callback lambda set the flag; waitFor blocks until the save
        // has finished.
        boolean[] saved = {false};
        dc.saveRecord(begin, () -> saved[0] = true);
        AccountFlow.waitFor(() -> saved[0]);
        // The status of today+28 under cycle 28 is the predicted-period status. Reading today+35
        // now means that day was already loaded before login, so the check below shows it was
        // recomputed.
        int predicted = dc.getCalendarRecord(today + 28).status;
        dc.getCalendarRecord(today + 35);

        f.click(R.id.slib_login_lay_body);
        f.open(SLoginActivity.class);
        f.type(R.id.slib_login_ste_email, "gus@example.com");
        f.logIn("secret1");
        assertEquals(35, Configs.getPeriodCycle());
        assertTrue(f.text(R.id.tv_me_cycle).startsWith("35 "));
        // Under 35 the prediction moves to today+35, so that day must now carry the status
        // today+28 had under 28.
        assertEquals(predicted, dc.getCalendarRecord(today + 35).status);
        assertEquals(35, SNotifyController.getInstance().get(1).v);
    }
}
