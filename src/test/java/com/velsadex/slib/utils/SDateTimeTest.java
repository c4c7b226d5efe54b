/*
 * Checks SDateTime helpers with the default zone fixed to Tokyo: the number of days in the month
 * of a seconds timestamp, the weekday name resource for a calendar, and accepting a digit
 * date-time string as a timestamp suffix.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SDateTimeTest {
    @Test
    public void monthDaysWeekdayNamesAndStamps() {
        // The default zone is process-wide, so it is restored in finally to keep other tests
        // unaffected.
        TimeZone saved = TimeZone.getDefault();
        try {
            // 00:30 on March 1 in Tokyo is still February in GMT
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Calendar c = Calendar.getInstance();
            c.set(2024, Calendar.MARCH, 1, 0, 30, 0);
            // This instant is Feb 29 at 15:30 GMT. Expecting 31 means the month is taken in the
            // local zone (March), not in GMT (February, 29 days).
            assertEquals(31, SDateTime.getMonthDayMax((int) (c.getTimeInMillis() / 1000)));

            // March 2, 2024 is a Saturday and expects slib_ww6; Monday, March 4 expects slib_ww1.
            c.set(2024, Calendar.MARCH, 2);
            assertEquals(R.string.slib_ww6, SDateTime.getWeekdayNameResId(c));
            c.set(2024, Calendar.MARCH, 4);
            assertEquals(R.string.slib_ww1, SDateTime.getWeekdayNameResId(c));

            assertTrue(SDateTime.isTimestampSuffix("20240301153000"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
