package com.velsadex.slib.calendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and clock time broken into fields, made from epoch seconds and a time-zone offset. It
 * numbers years as STimestamp does: there is no year 0, so the year before 1 is -1. A null STime
 * (isNull) comes from a null epoch, a year out of STimestamp's range or text that does not parse.
 */
public class STime {
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Days before each month in a non-leap year, indexed by month - 1: entry 2 means 59 days come
     * before 1 March.
     */
    public static final int[] DAYS_OF_YEAR_TILL_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private static final int TIME_ZONE_MIN = -12 * 60;
    private static final int TIME_ZONE_MAX = 14 * 60;
    private static final Pattern ISO = Pattern.compile(
            "(-?\\d{1,4})-(\\d{1,2})-(\\d{1,2})T(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(Z|([+-])(\\d{2}):(\\d{2}))");

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    /**
     * Starts null, so an STime that returns before its fields are set is a null one.
     */
    public long epoch = STimestamp.NULL();

    private STime() {
    }

    public boolean isNull() {
        return STimestamp.ISNULL(epoch);
    }

    public boolean isMonthEnd() {
        return !isNull() && day == STimestamp.getDayMax(year, month);
    }

    /**
     * Offsets outside -12:00 to +14:00 are invalid.
     */
    public static boolean invalidTimeZone(int minutes) {
        return minutes < TIME_ZONE_MIN || minutes > TIME_ZONE_MAX;
    }

    /**
     * The fields are the local time at the given offset in minutes. Example: 0 ms at offset 480
     * gives 1970-01-01 08:00:00.
     */
    public static STime gen(long epochMSec, int minutes) {
        STime st = new STime();
        // floorDiv rounds down, so -1 ms is second -1, not 0.
        long epochSec = Math.floorDiv(epochMSec, 1000L);
        if (STimestamp.ISNULL(epochSec)) return st;

        // Shifted to local time before splitting into days, so the date is the local date.
        long local = epochSec + minutes * 60L;
        long days = Math.floorDiv(local, (long) STimestamp.DAY_SECOND);
        // floorMod keeps this in 0..86399 even before 1970.
        int secOfDay = (int) Math.floorMod(local, (long) STimestamp.DAY_SECOND);

        // Proleptic Gregorian date of a day count from 1970-01-01, in eras of 400 years
        // (146097 days) starting at 0000-03-01.
        long z = days + 719468;
        long era = Math.floorDiv(z, 146097L);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        int d = (int) (doy - (153 * mp + 2) / 5 + 1);
        int m = (int) (mp < 10 ? mp + 3 : mp - 9);
        // Example: days 0 gives z 719468, era 4, doe 135080, yoe 369, doy 306, mp 10, then d 1, m
        // 1, y 1970.
        long y = yoe + era * 400 + (m <= 2 ? 1 : 0);
        // Astronomical year 0 is 1 BC, which STimestamp numbers -1.
        if (y <= 0) y -= 1;
        // An out-of-range year leaves epoch null, so the result is a null STime.
        if (y < STimestamp.YEAR_MIN || y > STimestamp.YEAR_MAX) return st;

        st.year = (int) y;
        st.month = m;
        st.day = d;
        st.hour = secOfDay / 3600;
        st.minute = secOfDay / 60 % 60;
        st.second = secOfDay % 60;
        st.epoch = epochSec;
        return st;
    }

    /**
     * Reads the ISO form STimestamp.getTimestamp writes, such as "2024-03-05T09:30:00+08:00" or
     * "2024-03-05T01:30:00Z"; anything else gives a null STime.
     */
    public static STime parse(String ts) {
        // Null input and surrounding spaces are tolerated; the pattern must match the whole text.
        Matcher m = ISO.matcher(ts == null ? "" : ts.trim());
        if (!m.matches()) return new STime();
        int zone = 0;
        // Z is offset 0. Otherwise the sign applies to hours and minutes together, so -05:30 is
        // -330.
        if (!m.group(7).equals("Z")) {
            zone = Integer.parseInt(m.group(9)) * 60 + Integer.parseInt(m.group(10));
            if (m.group(8).equals("-")) zone = -zone;
        }
        // The depNull check below rejects any date that getDepoch does not accept.
        int dep = STimestamp.getDepoch(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)));
        int hour = Integer.parseInt(m.group(4));
        int minute = Integer.parseInt(m.group(5));
        int second = Integer.parseInt(m.group(6));
        // Hour 24 and second 60 are refused.
        if (STimestamp.isDepNull(dep) || hour > 23 || minute > 59 || second > 59 || invalidTimeZone(zone)) {
            return new STime();
        }
        // Local time minus the offset gives UTC. Example: 09:30 at +08:00 is 01:30 UTC.
        long epochSec = dep * (long) STimestamp.DAY_SECOND + hour * 3600L + minute * 60L + second - zone * 60L;
        // Generating at the same offset gives back the fields as they were written.
        return gen(epochSec * 1000, zone);
    }
}
