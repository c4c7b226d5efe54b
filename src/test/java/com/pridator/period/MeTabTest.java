/*
 * Robolectric tests that drive the Me tab of a running MainActivity through its real views and
 * then check the shared state behind them. Each test starts MainActivity with MainRun, switches to
 * page 2, and clicks rows, pickers or the switch. The openPicker and pick helpers click a row, let
 * the main looper run so the number picker dialog fragment is attached, then read or set its
 * NumberPicker and confirm. Results are read back from view text, from the DataController calendar
 * records, from the SNotifyController singleton, from SConfigsBase timestamps, or from the intent
 * Robolectric records as started.
 */
package com.pridator.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import standin.WithServer;

/**
 * The Me tab of the running MainActivity: period duration and cycle, period reminder switch, and
 * the "More settings" row with its red dot.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends WithServer {
    /**
     * The cast fails if the id names a view that is not a TextView, so callers pass only label
     * ids.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The idle runs what the click queued, so the dialog fragment is attached before it is looked
     * up by tag; without it findFragmentByTag would return null and the next line would throw.
     */
    private static NumberPicker openPicker(MainActivity main, int rowId) {
        main.findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
        SNumberPickerDlg dlg = (SNumberPickerDlg) main.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg");
        return dlg.getDialog().findViewById(com.velsadex.slib.R.id.slib_dlg_npk_np_value);
    }

    /**
     * Sets the value, then confirms with the dialog's OK button. The final idle runs what OK
     * queued, so the row label is updated before the caller asserts on it.
     */
    private static void pick(MainActivity main, int rowId, int value) {
        NumberPicker picker = openPicker(main, rowId);
        picker.setValue(value);
        // getRootView climbs from the picker to the dialog window's root, where the OK button
        // sits, because the helper keeps no reference to the dialog itself.
        picker.getRootView().findViewById(com.velsadex.slib.R.id.slib_dlg_npk_stb_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * String.valueOf turns a missing state description into "null" instead of throwing, so a
     * comparison fails as an assertion rather than a crash.
     */
    private static String side(View switcher) {
        return String.valueOf(ViewCompat.getStateDescription(switcher));
    }

    @Test
    public void durationAndCycleFromTheDialogsMoveThePredictions() throws Exception {
        // Ten days before today, in day numbers. The record offsets asserted below are counted
        // from this day.
        int b = STimestamp.getDepoch() - 10;
        MainActivity main = MainRun.start(b).get();
        MainRun.tab(main, 2);

        pick(main, R.id.lay_me_duration, 7);
        pick(main, R.id.lay_me_cycle, 35);
        // The upload a second later also rebuilds the reminders on the new cycle.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("7 days", text(main, R.id.tv_me_duration));
        assertEquals("35 days", text(main, R.id.tv_me_cycle));
        DataController dc = DataController.major(main);
        // With duration 7 the period covers b to b+6, so b+6 is its last day. A 28-day cycle would
        // predict the next period from b+28; at 35 the prediction moves to b+35, so b+28 must no
        // longer be predicted.
        assertEquals(Record.STATE_PERIOD, dc.getCalendarRecord(b + 6).status);
        assertNotEquals(Record.STATE_PREDICT, dc.getCalendarRecord(b + 28).status);
        assertEquals(Record.STATE_PREDICT, dc.getCalendarRecord(b + 35).status);
        // The reminder entry kept under key 1 must carry the new cycle length, which shows the
        // reminders were rebuilt after the upload.
        assertEquals(35, SNotifyController.getInstance().get(1).v);
    }

    @Test
    public void dialogsOfferDuration2To14AndCycle15To99() throws Exception {
        MainActivity main = MainRun.start().get();
        MainRun.tab(main, 2);

        // A fresh start shows the defaults: duration 5 in the range 2..14, then cycle 28 in the
        // range 15..99.
        NumberPicker picker = openPicker(main, R.id.lay_me_duration);
        assertEquals(2, picker.getMinValue());
        assertEquals(14, picker.getMaxValue());
        // Displayed values start at the minimum, so index 0 reads "2 days".
        assertEquals("2 days", picker.getDisplayedValues()[0]);
        assertEquals(5, picker.getValue());
        // Cancel closes the first dialog without changing the value. The idle lets it go away
        // before the cycle dialog is looked up under the same tag.
        picker.getRootView().findViewById(com.velsadex.slib.R.id.slib_dlg_npk_stb_cancel).performClick();
        ShadowLooper.idleMainLooper();

        picker = openPicker(main, R.id.lay_me_cycle);
        assertEquals(15, picker.getMinValue());
        assertEquals(99, picker.getMaxValue());
        assertEquals(28, picker.getValue());
    }

    @Test
    public void reminderSwitchTurnsOffAndOnWithAppNotifications() throws Exception {
        MainActivity main = MainRun.start().get();
        MainRun.tab(main, 2);
        SImageSwitcher switcher = main.findViewById(R.id.sis_me_period_notify);
        String on = main.getString(com.velsadex.slib.R.string.slib_switch_on);
        // The reminder starts on, so the first click below turns it off.
        assertEquals(on, side(switcher));

        switcher.performClick();
        // The stored setting changes as soon as the click returns, with no looper idle needed.
        assertFalse(Configs.needNotifyPeriod());
        assertNotEquals(on, side(switcher));

        // With the app's notifications off, turning the reminder on turns them on too.
        SNotification.setEnabled(main, false);
        switcher.performClick();
        assertTrue(Configs.needNotifyPeriod());
        assertTrue(SNotification.isEnabled(main));
        assertEquals(on, side(switcher));
    }

    @Test
    public void moreSettingsRowHasARedDotAndOpensSettings() throws Exception {
        MainActivity main = MainRun.start().get();
        MainRun.tab(main, 2);
        // Index 2 of the relative compound drawables is the end drawable, where the red dot is
        // drawn. Non-null means the dot is showing.
        assertNotNull(((SRedDotTextView) main.findViewById(R.id.rdtv_me_setting)).getCompoundDrawablesRelative()[2]);

        main.findViewById(R.id.lay_me_setting).performClick();
        // Robolectric records started intents instead of launching them, so the target is checked
        // by class name.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void redDotGoesOnlyWhenFaqAndAuthorsWorksWereBothOpened() throws Exception {
        // The controller is kept so the activity can be paused and resumed, which makes it re-read
        // the check timestamps.
        ActivityController<MainActivity> run = MainRun.start();
        MainActivity main = run.get();
        MainRun.tab(main, 2);
        SRedDotTextView row = main.findViewById(R.id.rdtv_me_setting);

        // What opening the FAQ and the authors' works pages record.
        SConfigsBase.setFaqCheckTimestamp(STimestamp.getCurEpoch());
        // After the FAQ timestamp alone, the dot must still show. Only once the authors' works
        // timestamp is also set does it go away.
        run.pause().resume();
        assertNotNull(row.getCompoundDrawablesRelative()[2]);
        SConfigsBase.setAuthWorkCheckTimestamp(STimestamp.getCurEpoch());
        run.pause().resume();
        assertNull(row.getCompoundDrawablesRelative()[2]);
    }
}
