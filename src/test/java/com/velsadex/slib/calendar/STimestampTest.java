/*
 * Checks STimestamp's day numbers (depochs), ISO text parsing and formatting under fixed default
 * zones, and pretty text on a 12-hour clock. tearDown restores the zone, clears TIME_12_24 and
 * runs SRes.checkIn again, so the cached clock setting matches the cleared system value.
 */
package com.velsadex.slib.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.velsadex.slib.core.SRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class STimestampTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, null);
        SRes.major().checkIn(app);
    }

    @Test
    public void daysAndTimes() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A negative epoch gives -1 rather than a day number.
        assertEquals(-1, STimestamp.getDepoch(-1L));
        int feb29 = STimestamp.getDepoch(2024, 2, 29);
        // In the leap year 2024, the day before February 29 plus one day is February 29.
        assertEquals(feb29, STimestamp.addDepochYearMonDays(feb29 - 1, 0, 0, 1));
        // January 29 plus one month lands on February 29, which exists in 2024.
        assertEquals(feb29, STimestamp.addDepochYearMonths(STimestamp.getDepoch(2024, 1, 29), 0, 1));

        // a time in either DST season keeps its own offset, whatever the season now
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        for (String t : new String[] {"2024-01-15T23:30:00+01:00", "2024-07-15T00:30:00+02:00"}) {
            long epoch = STimestamp.getEpoch(t);
            int day = STimestamp.getDepoch(epoch);
            // substring(8, 10) is the text's day of month, for example "15", and it must match the
            // day the epoch falls on in Berlin.
            assertEquals(Integer.parseInt(t.substring(8, 10)), STimestamp.getDepTime(day).day);
            // The same date at 00:00:00 with the text's own offset is the expected day start:
            // +01:00 in January, +02:00 in July.
            assertEquals(STimestamp.getEpoch(t.substring(0, 11) + "00:00:00" + t.substring(19)),
                    STimestamp.getDayBeginEpoch(day));
            assertEquals(t, STimestamp.getTimestamp(epoch));
        }
    }

    @Test
    public void textsOnA12HourClock() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // checkIn is run again so SRes picks up the 12-hour setting just written.
        SRes.major().checkIn(app);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 15 * 3600 = 54000 seconds, which is 15:00 UTC. The ISO text stays on the 24-hour clock
        // even on a 12-hour setting.
        assertEquals("1970-01-01T15:00:00Z", STimestamp.getTimestamp(15 * 3600));

        // today as in November: the month name keeps its N
        long now = STimestamp.getCurEpoch();
        // Overwrites the current month's short name, so the expected "Nov " does not depend on
        // today's real month.
        ReflectionHelpers.<String[]>getField(SRes.major(), "mShortMonthNames")[STimestamp.getTime(now).month - 1] = "Nov";
        String text = STimestamp.getFullPrettyTimeString(app, now, true, true, false);
        assertTrue(text, text.startsWith("Nov ") && text.contains(" (Today) "));
    }
}
