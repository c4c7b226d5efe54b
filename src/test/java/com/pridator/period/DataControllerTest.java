/*
 * Robolectric tests that drive DataController's callback-based jobs through await. setUp loads
 * configs, notifications and resources, then clears the singleton. restart() clears it again and
 * prepares data, so each restart reads what the previous instance wrote, as after a real app
 * start. The tests cover saving and reading begins, the day statuses and pad text a begin
 * produces, period-end toggling, statistics over past cycles, deleting empty days and upgrading
 * older database schemas.
 */
package com.pridator.period;

import static com.pridator.period.MainRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.core.SRes;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The data jobs through DataController as the app creates it (major(context)), with the default
 * settings: period 5 days, cycle 28 days.
 */
@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {
    private Context ctx;
    private int today;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Every test day is an offset from today's day value, so the expectations hold whatever
        // day the tests run.
        today = STimestamp.getDepoch();
        SConfigsBase.load(ctx);
        SNotifyController.getInstance().load();
        SRes.major().checkIn(ctx);
        // Drops any instance a previous test left, so the next major(ctx) builds a new one.
        resetSingleton();
    }

    /** A new DataController on this test's files, as after an app restart. */
    private DataController restart() throws Exception {
        resetSingleton();
        DataController dc = DataController.major(ctx);
        // Records are read only after prepareData has finished; its error and data are ignored
        // here.
        await(cb -> dc.prepareData(null, (err, data) -> cb.onDone()));
        return dc;
    }

    private static void resetSingleton() throws Exception {
        // Reflection on the private static sInstance field; renaming that field breaks every test.
        Field f = DataController.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A record for day d marked as a period begin, with every other field left at its default.
     */
    static Record begin(int d) {
        Record r = new Record(d);
        r.setPeriodBegin(true);
        return r;
    }

    private static void save(DataController dc, Record r) throws InterruptedException {
        await(cb -> dc.saveRecord(r, cb));
    }

    private static void toggle(DataController dc, Record r) throws InterruptedException {
        await(cb -> dc.checkInPeriodAndSave(r, cb));
    }

    private static int status(DataController dc, int d) {
        // Cleared first so the status reflects the records saved since the last read.
        dc.clearCalendarRecords();
        return dc.getCalendarRecord(d).status;
    }

    @Test
    public void periodBeginIsSavedAndReadBack() throws Exception {
        save(restart(), begin(today - 3));

        Record r = restart().getRecord(today - 3);
        assertTrue(r.isPeriodBegin());
    }

    @Test
    public void dayStatusesAndPadForBeginTenDaysAgo() throws Exception {
        int b = today - 10;
        DataController dc = restart();
        save(dc, begin(b));

        // With a 5-day period and a 28-day cycle, b to b+4 is the period, b+13 the egg day, the
        // danger zone is checked at b+8 and b+17, and b+28 to b+32 is the predicted next period.
        assertEquals(Record.STATE_PERIOD_START, status(dc, b));
        assertEquals(Record.STATE_PERIOD, status(dc, b + 4));
        assertEquals(Record.STATE_SAFETY_ZONE, status(dc, b + 5));
        assertEquals(Record.STATE_DANGER_ZONE, status(dc, b + 8));
        assertEquals(Record.STATE_EGG_DAY, status(dc, b + 13));
        assertEquals(Record.STATE_DANGER_ZONE, status(dc, b + 17));
        assertEquals(Record.STATE_SAFETY_ZONE, status(dc, b + 18));
        assertEquals(Record.STATE_PREDICT, status(dc, b + 28));
        assertEquals(Record.STATE_PREDICT, status(dc, b + 32));
        assertEquals(Record.STATE_SAFETY_ZONE, status(dc, b + 33));

        dc.updateInfoData(ctx);
        // Today is b+10, three days before the egg day at b+13, so the pad counts down 3.
        assertEquals(ctx.getString(R.string.to_egg_day), dc.getPadInfo().label2);
        assertEquals("3", dc.getPadInfo().cont);
    }

    @Test
    public void periodEndInsideAPeriodAndUnmarkingTheBegin() throws Exception {
        int b = today - 10;
        DataController dc = restart();
        // toggle saves through checkInPeriodAndSave, the period path, not a plain save.
        toggle(dc, begin(b));
        Record flow = new Record(b + 1);
        flow.quantity = 2;
        save(dc, flow);

        // b+3 lies inside the 5-day period from b, so it may take an end mark.
        assertTrue(dc.isDayToTogglePeriodEnd(b + 3));
        Record end = new Record(b + 3);
        end.togglePeriodEnd();
        toggle(dc, end);
        assertEquals(Record.STATE_PERIOD, status(dc, b + 3));
        // Ending at b+3 shortens the period, so b+4 drops from period to the safety zone.
        assertEquals(Record.STATE_SAFETY_ZONE, status(dc, b + 4));

        // A new Record built from the stored begin is toggled off and saved through the period
        // path.
        Record unmark = new Record(dc.getRecord(b));
        unmark.togglePeriodBegin();
        toggle(dc, unmark);
        dc = restart();
        assertNull(dc.getRecord(b));
        assertNull(dc.getRecord(b + 3));
        // Removing the begin also removes the end at b+3; b+1's row stays but reads back with
        // quantity -1 and status 0.
        assertEquals(-1, dc.getRecord(b + 1).quantity);
        assertEquals(0, status(dc, b + 1));
    }

    @Test
    public void movingThePeriodEndKeepsTheOldEndDaysNote() throws Exception {
        int b = today - 10;
        DataController dc = restart();
        toggle(dc, begin(b));
        // The day already has a note, and the panel toggles the same record object.
        Record end = new Record(b + 3);
        end.note = "cramps";
        save(dc, end);
        end.togglePeriodEnd();
        toggle(dc, end);
        assertTrue(restart().getRecord(b + 3).isPeriodEnd());

        Record newEnd = new Record(b + 2);
        newEnd.togglePeriodEnd();
        // Marking b+2 as the end through the current instance moves the end: b+3 loses its mark
        // but keeps its note.
        toggle(DataController.major(ctx), newEnd);

        dc = restart();
        assertTrue(dc.getRecord(b + 2).isPeriodEnd());
        assertFalse(dc.getRecord(b + 3).isPeriodEnd());
        assertEquals("cramps", dc.getRecord(b + 3).note);

        // The panel's record, once saved with a mood, is the listed one itself.
        Record earlier = new Record(b + 1);
        earlier.mood = 2;
        save(dc, earlier);
        earlier.togglePeriodEnd();
        toggle(dc, earlier);
        // Ending at b+1 leaves b+2 with nothing stored, so its row is deleted.
        assertNull(restart().getRecord(b + 2));
    }

    @Test
    public void statisticsOverThreePastCycles() throws Exception {
        DataController dc = restart();
        // Begins 28 days apart make three completed cycles; the begin at today starts a fourth
        // cycle that is not counted.
        save(dc, begin(today - 84));
        save(dc, begin(today - 56));
        save(dc, begin(today - 28));
        save(dc, begin(today));

        dc.updateStatData();
        assertEquals(3, dc.getDepochStatList().size());

        // With the past begins deleted only the current cycle is left: no averages.
        save(dc, new Record(today - 28));
        save(dc, new Record(today - 56));
        save(dc, new Record(today - 84));
        dc.updateStatData();
        assertTrue(dc.getDepochStatList().isEmpty());
        // -1 is the average reported when no completed cycle is left.
        assertEquals(-1f, dc.getAvgCycle(), 0.01f);
    }

    @Test
    public void emptyRecordDeletesTheDaysRow() throws Exception {
        DataController dc = restart();
        Record r = new Record(today - 1);
        r.note = "headache";
        save(dc, r);
        assertEquals("headache", restart().getRecord(today - 1).note);

        // A record with no fields set is saved as the deletion of that day's row.
        Record cleared = new Record(today - 1);
        save(DataController.major(ctx), cleared);
        assertNull(restart().getRecord(today - 1));
    }

    @Test
    public void oldDatabasesAreUpgradedAndTheirTimesCarriedOver() throws Exception {
        // Columns of the version 1 records table; version 2 adds prag_prot and color with defaults
        // of 0.
        String v1 = "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, usr_id int(11) NOT NULL DEFAULT 0, "
                + "depoch int(11) NOT NULL, type int(8) NOT NULL, made_love boolean NOT NULL, "
                + "mood int(8) NOT NULL, quantity int(8) NOT NULL, symptom BIGINT NOT NULL, "
                + "note varchar(220) NULL, flag varchar(3) NULL, "
                + "created_at int(11) NOT NULL, updated_at int(11) NOT NULL";
        String v2 = v1 + ", prag_prot int(8) NOT NULL DEFAULT 0, color int(8) NOT NULL DEFAULT 0";
        String[] schemas = {v1, v2};
        for (int ver = 1; ver <= 2; ver++) {
            // Each version starts from a fresh database file holding one row whose type 1 must
            // read back as a period begin.
            ctx.deleteDatabase("slf.mperiod");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("slf.mperiod"), null);
            db.execSQL("CREATE TABLE records (" + schemas[ver - 1] + ")");
            db.execSQL("INSERT INTO records (depoch, type, made_love, mood, quantity, symptom, note, "
                    + "created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{today - 5, 1, "false", 2, 3, 0, "old", 1600000000, 1600000100});
            // The stored version is where the upgrade starts; after restart the file must be at
            // version 3.
            db.setVersion(ver);
            db.close();

            Record r = restart().getRecord(today - 5);
            assertTrue(r.isPeriodBegin());
            assertEquals("old", r.note);
            // The created and updated times must survive the upgrade unchanged.
            assertEquals(1600000000L, r.createdAt);
            assertEquals(1600000100L, r.updatedAt);
            db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("slf.mperiod").getPath(), null, 0);
            assertEquals(3, db.getVersion());
            db.close();
        }
    }
}
