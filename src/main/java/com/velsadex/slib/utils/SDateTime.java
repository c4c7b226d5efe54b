/*
 * Static helpers that convert between Unix epoch seconds, "depoch" day numbers, clock values
 * (minutes since midnight) and 7-bit weekday masks, and format them as text. A depoch is the local
 * calendar date counted as days since 1970-01-01 in GMT, so the same date gives the same number
 * whatever the zone offset. getDayBeginEpoch converts back to the epoch of local midnight. Most
 * date helpers pass through these two conversions. Many methods treat an epoch of 0 as the current
 * time. Clock strings follow the device's 24-hour setting, either read from a Context or taken
 * from the value cached by load.
 */
package com.velsadex.slib.utils;

import android.content.Context;

import com.velsadex.slib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SDateTime {
    private static final String TAG = "SDateTime";
    private final static boolean DEBUG = false;
    /**
     * Stays true until load reads the system setting; used by getClockString when it has no
     * Context.
     */
    private static boolean sIs24HourFormat = true;

    /**
     * Depoch 0 is a Thursday, and weekday 0 is Sunday, so (0 + 4) % 7 = 4.
     */
    private static final int DEPOCH_FIRST_WEEKDAY = 4; // SUN: 0, MON: 1, THU: 4
    public static final int DAY_SECOND = 24 * 60 * 60;
    private static final int MID_DAY_CLOCK = 12 * 60;
    public static final int CLOCK_VALUE_MAX = 24 * 60;

    public final static int ALL_WEEKDAYS = 0b1111111;

    /**
     * Reads the local year, month and day of the instant, then sets those same fields on a GMT
     * calendar. Dividing by DAY_SECOND drops the time of day that is left over. Example: 01:00 on
     * Mar 5 in GMT+8 is 17:00 on Mar 4 in GMT; the GMT calendar becomes Mar 5 17:00, which divides
     * to the day number of Mar 5.
     */
    public static int getDepoch(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long) epoch * 1000);
        int y = ca.get(Calendar.YEAR);
        int m = ca.get(Calendar.MONTH);
        int d = ca.get(Calendar.DAY_OF_MONTH);
        ca.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        ca.set(Calendar.YEAR, y);
        ca.set(Calendar.MONTH, m);
        ca.set(Calendar.DAY_OF_MONTH, d);
        int depoch = (int) (ca.getTimeInMillis() /1000 / DAY_SECOND);
        log("depoch " + depoch);
        return depoch;
    }

    /**
     * The argument is a depoch, not epoch seconds; zero or below means today. Reads the GMT date
     * of that day number and returns the epoch second of local midnight on the same date.
     * Millisecond residue from the calendar is dropped by the division.
     */
    public static int getDayBeginEpoch(int epoch) {
        if (epoch <= 0) {
            epoch = getDepoch(0);
        }
        Calendar ca = Calendar.getInstance();
        ca.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        ca.setTimeInMillis((long) epoch * DAY_SECOND * 1000);
        int y = ca.get(Calendar.YEAR);
        int m = ca.get(Calendar.MONTH);
        int d = ca.get(Calendar.DAY_OF_MONTH);

        Calendar ca1 = Calendar.getInstance();
        ca1.set(Calendar.YEAR, y);
        ca1.set(Calendar.MONTH, m);
        ca1.set(Calendar.DAY_OF_MONTH, d);
        ca1.set(Calendar.HOUR_OF_DAY, 0);
        ca1.set(Calendar.MINUTE, 0);
        ca1.set(Calendar.SECOND, 0);
        return (int) (ca1.getTimeInMillis() / 1000);
    }

    /**
     * m is Calendar's 0-based month. The current time of day is left in the calendar, but
     * getDepoch keeps only the date. A failure returns 0.
     */
    public static int getDepoch(int y, int m, int d) {
        try {
            Calendar c = Calendar.getInstance();
            c.set(y, m, d);
            return getDepoch((int) (c.getTimeInMillis() / 1000));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return 0;
    }

    public static String getDepochString(int depoch, String pattern) {
        return getDateStringWithPattern(getDayBeginEpoch(depoch), pattern);
    }

    /**
     * Example: depoch 4 gives (4 + 4) % 7 = 1, which is Monday.
     */
    public static int getDepochWeekday(int depoch) {
        return (depoch + DEPOCH_FIRST_WEEKDAY) % 7;
    }

    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Minutes since local midnight, for example 13:05 gives 785.
     */
    public static int getClock(int epoch) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long)epoch * 1000);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        log("------------>>> hour: " + h);
        log("------------>>> min: " + m);
        return h * 60 + m;
    }

    /**
     * A negative clock gives an empty string. In 24-hour form, 785 gives "13:05". In 12-hour form
     * the hour 13 % 12 = 1 gives "1:05 PM", and hour 0 is shown as 12, so clock 0 gives "12:00
     * AM". A null context uses the cached setting.
     */
    public static String getClockString(Context context, int clock, boolean have_ampm) {
        String str;
        if (clock < 0) {
            str = "";
        } else {
            String suffix = "";
            String pattern;
            int hour;
            boolean is24 = context == null ? is24HourFormat() : android.text.format.DateFormat.is24HourFormat(context);

            if (is24) {
                hour = (clock % CLOCK_VALUE_MAX) / 60;
                pattern = "%02d:%02d";
            } else {
                hour = ((clock % CLOCK_VALUE_MAX) / 60) % 12;
                if (hour == 0) hour = 12;
                if (have_ampm) {
                    suffix = clock < MID_DAY_CLOCK ? " AM" : " PM";
                }
                pattern = "%d:%02d";
            }

            str = String.format(Locale.getDefault(), pattern, hour, clock % 60) + suffix;
        }
        return str;
    }

    /**
     * The hour is neither wrapped nor padded: 785 gives "13:05" and 65 gives "1:05".
     */
    public static String getTimeString(int clock) {
        int hour = (clock / 60);
        int minute = clock % 60;
        return hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
     * Parses "yyyy-MM-dd" as local midnight and returns its epoch seconds. Null, empty or
     * unparseable input returns 0.
     */
    public static int getEpoch(String date) {
        if ((date == null) || date.isEmpty()) {
            return 0;
        }

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(date));
            return (int) (c.getTimeInMillis() / 1000);
        } catch (ParseException e) {
            log("ParseException: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Bit n stands for weekday n (0 = Sunday). A change that would clear the last set bit is
     * refused, so the mask never becomes empty.
     */
    public static int setWeekdayVal(int vals, int weekday, boolean is_set) {
        // Only the low 7 bits are kept. Example: vals 0b0000010 with weekday 1 cleared would give
        // 0, so 0b0000010 is returned unchanged.
        vals = vals & ALL_WEEKDAYS;
        if ((weekday < 0) || (weekday > 6)) return vals;
        int ret = vals & (~(0b1 << weekday));
        if (is_set) {
            ret |= (0b1 << weekday);
        }
        if (ret == 0) return vals;
        else return ret;
    }

    /**
     * Flips one bit under the same never-empty rule: 0b0000011 with weekday 0 gives 0b0000010, but
     * 0b0000001 with weekday 0 stays 0b0000001. Out-of-range weekdays return the masked input.
     */
    public static int toggleWeekdayVal(int vals, int weekday) {
        vals = vals & ALL_WEEKDAYS;
        if ((weekday < 0) || (weekday > 6)) return vals;
        int ret = vals & (~(0b1 << weekday));
        if ((vals & (0b1 << weekday)) == 0) {
            ret |= (0b1 << weekday);
        } else {//is set
            ret = vals & (~(0b1 << weekday));
        }
        if (ret == 0) return vals;
        else return ret;
    }

    public static boolean chkWeekdayVal(int vals, int weekday) {
        vals = vals & ALL_WEEKDAYS;
        if ((weekday < 0) || (weekday > 6)) return false;
        return (vals & ALL_WEEKDAYS & (0b1 << weekday)) != 0;
    }

    /**
     * Zero-based: the first of the month gives 0 and the 5th gives 4. The day's local midnight is
     * moved to its month's first midnight and turned back into a depoch before subtracting.
     */
    public static int getDayOfMonth(int depoch) {
        return depoch - getDepoch(getMonthBegin(getDayBeginEpoch(depoch)));
    }

    /**
     * Zero-based in the same way: January 1 gives 0.
     */
    public static int getDayOfYear(int depoch) {
        return depoch - getDepoch(getYearBegin(getDayBeginEpoch(depoch)));
    }

    /**
     * Month is 1-based here, unlike Calendar. Example: depoch 0 gives {1970, 1, 1}.
     */
    public static int[] getYmdNums(int depoch) {
        int ymd[] = new int[3];
        Calendar ca = Calendar.getInstance();
        ca.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        ca.setTimeInMillis((long)depoch * DAY_SECOND * 1000);
        ymd[0] = ca.get(Calendar.YEAR);
        ymd[1] = ca.get(Calendar.MONTH) + 1;
        ymd[2] = ca.get(Calendar.DAY_OF_MONTH);
        return ymd;
    }

    /**
     * Sunday on or before depoch, e.g. depoch 4 (Monday) gives 3 and depoch 2 gives -4. The
     * adjustment handles negative depochs, where integer division rounds up.
     */
    public static int getWeekBeginDepoch(int depoch) {
        int tmp = (depoch + DEPOCH_FIRST_WEEKDAY) / 7 * 7 - DEPOCH_FIRST_WEEKDAY;
        if (tmp > depoch) {
            tmp -= 7;
        }
        return tmp;
    }

    /**
     * Epoch seconds of local midnight on the 1st of the month containing epoch; 0 means now.
     */
    public static int getMonthBegin(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }

        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long)epoch * 1000);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        epoch = (int) (ca.getTimeInMillis() / 1000);
        log("getMonthBegin: " + epoch);
        return epoch;
    }

    public static int getYearBegin(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }

        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long)epoch * 1000);
        ca.set(Calendar.MONTH, Calendar.JANUARY);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        epoch = (int) (ca.getTimeInMillis() / 1000);
        log("getYearBegin: " + epoch);
        return epoch;
    }

    /**
     * Last second of the month: local midnight on the 1st of the next month, minus one second.
     */
    public static int getMonthEnd(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }

        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long)epoch * 1000);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.add(Calendar.MONTH, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        epoch = (int) (ca.getTimeInMillis() / 1000 - 1);
        log("getMonthEnd: " + epoch);
        return epoch;
    }

    /**
     * Number of days in the local month containing epoch, for example 29 for February 2024. Both
     * ends are counted as GMT day numbers, which have no daylight-saving shifts, so their
     * difference is whole days.
     */
    public static int getMonthDayMax(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }

        Calendar ca = Calendar.getInstance();
        long ms = (long)epoch * 1000;

        // first day of the month, as day count in GMT
        ca.setTimeInMillis(ms);
        int y = ca.get(Calendar.YEAR);
        int m = ca.get(Calendar.MONTH);
        ca.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        ca.set(Calendar.YEAR, y);
        ca.set(Calendar.MONTH, m);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        int mDayBegin = (int) (ca.getTimeInMillis() / 1000 / DAY_SECOND);
        log("getMonthBegin: " + mDayBegin);

        // last day of the month, as day count in GMT; read in the local zone as above
        ca = Calendar.getInstance();
        ca.setTimeInMillis(ms);
        y = ca.get(Calendar.YEAR);
        m = ca.get(Calendar.MONTH);
        ca.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        ca.set(Calendar.YEAR, y);
        ca.set(Calendar.MONTH, m);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        // Moving to the 1st of the next month and back one day lands on the last day of this
        // month.
        ca.add(Calendar.MONTH, 1);
        ca.add(Calendar.DAY_OF_MONTH, -1);
        int mDayEnd = (int) (ca.getTimeInMillis() / 1000 / DAY_SECOND);
        log("getMonthEnd: " + mDayEnd);

        return mDayEnd - mDayBegin + 1;
    }

    /**
     * Both arguments are depochs. Returns true when the day-of-month offsets differ, unless both
     * days are the last day of their month. Example: Jan 31 and Feb 29, 2024 have offsets 30 and
     * 28, but both are month ends, so the result is false. Jan 15 and Feb 16 give true.
     */
    public static boolean notSameDayOfMonth(int basic, int cycle) {
        int basic_day     = SDateTime.getDayBeginEpoch(basic);
        int basic_m_begin = SDateTime.getDepoch(SDateTime.getMonthBegin(basic_day));
        int basic_m_end   = SDateTime.getDepoch(SDateTime.getMonthEnd(basic_day));

        int next_day      = SDateTime.getDayBeginEpoch(cycle);
        int next_m_begin  = SDateTime.getDepoch(SDateTime.getMonthBegin(next_day));
        int next_m_end    = SDateTime.getDepoch(SDateTime.getMonthEnd(next_day));

        return ((basic - basic_m_begin != cycle - next_m_begin) &&
                (basic != basic_m_end || cycle != next_m_end)
        );
    }

    /**
     * Takes and returns a depoch. Calendar.add clamps to the month's length, so Jan 31 moves to
     * the last day of February.
     */
    public static int getSameDayOfNextMonth(int basic) {
        basic = SDateTime.getDayBeginEpoch(basic);
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long)basic * 1000);
        ca.add(Calendar.MONTH, 1);
        int next = (int) (ca.getTimeInMillis() / 1000);
        next = SDateTime.getDepoch(next);
        log("getSameDayOfNextMonth: " + next);
        return next;
    }

    /**
     * Clamps like the monthly version: Feb 29, 2024 gives Feb 28, 2025.
     */
    public static int getSameDayOfNextYear(int basic) {
        basic = SDateTime.getDayBeginEpoch(basic);
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long)basic * 1000);
        ca.add(Calendar.YEAR, 1);
        int next = (int) (ca.getTimeInMillis() / 1000);
        next = SDateTime.getDepoch(next);
        log("getSameDayOfNextYear: " + next);
        return next;
    }

    /**
     * Last second of the local year: midnight on the next January 1, minus one second.
     */
    public static int getYearEnd(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }

        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((long)epoch * 1000);
        ca.set(Calendar.MONTH, Calendar.JANUARY);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.add(Calendar.YEAR, 1);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        epoch = (int) (ca.getTimeInMillis() / 1000 - 1);
        log("getYearEnd: " + epoch);
        return epoch;
    }

    public static long ms() {
        return System.currentTimeMillis();
    }

    /**
     * weekday uses 0 = Sunday to 6 = Saturday; any other value returns 0.
     */
    public static int getWeekdayNameResId(int weekday) {
        switch (weekday) {
            case 0:
                return R.string.slib_ww0;
            case 1:
                return R.string.slib_ww1;
            case 2:
                return R.string.slib_ww2;
            case 3:
                return R.string.slib_ww3;
            case 4:
                return R.string.slib_ww4;
            case 5:
                return R.string.slib_ww5;
            case 6:
                return R.string.slib_ww6;
            default:break;
        }
        return 0;
    }

    /**
     * Calendar.DAY_OF_WEEK (Sunday = 1 to Saturday = 7) is moved to the 0 = Sunday index above.
     */
    public static int getWeekdayNameResId(Calendar c) {
        int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
        return getWeekdayNameResId(weekday);
    }

    public static String getDateString(int epoch, String res_separator) {
        return getDateString(epoch, res_separator, true);
    }
    /**
     * Takes epoch seconds. A null separator means "-". The long form pads month and day
     * ("2024-03-05"); the short form does not ("2024-3-5").
     */
    public static String getDateString(int epoch, String res_separator, boolean is_long) {
        String separator = res_separator == null ? "-" : res_separator;
        String pattern = is_long ? "yyyy" + separator + "MM" + separator + "dd" : "yyyy" + separator + "M" + separator + "d";
        return getDateStringWithPattern(epoch, pattern);
    }
    /**
     * Formats in the default time zone; a failure while formatting returns an empty string.
     */
    public static String getDateStringWithPattern(int epoch, String res_pattern) {
        String pattern = res_pattern == null ? "yyyy-MM-dd" : res_pattern;

        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
        sdf.applyPattern(pattern);
        long ms = (long) epoch * 1000;
        try {
            return sdf.format(ms);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }
    public static String getDateString(int epoch) {
        return getDateString(epoch, true);
    }
    /**
     * Unlike the three-argument form, this takes a depoch and turns it into local midnight first.
     */
    public static String getDateString(int epoch, boolean is_long) {
        return getDateString(getDayBeginEpoch(epoch), null, is_long);
    }

    public static String getClockString(Context context, int clock) {
        return getClockString(context, clock, true);
    }

    public static String getClockString(int clock) {
        return getClockString(null, clock, true);
    }

    /**
     * The current local time as 14 digits, for example "20240305130500".
     */
    public static String getTimestampSuffix() {
        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
        sdf.applyPattern("yyyyMMddHHmmss");
        return sdf.format(new Date());
    }

    /**
     * Checks a 14-digit yyyyMMddHHmmss string by reformatting it and parsing it in that same
     * year-month-day 24-hour form.
     */
    public static boolean isTimestampSuffix(final String str) {
        if (str == null) return false;
        if (str.length() != 14) return false;

        // Splits the 14 characters into "yyyy-MM-dd HH:mm:ss". The parser is lenient by default,
        // so out-of-range fields such as month 13 still parse; text that is not numeric fails.
        String date = str.substring(0, 4) + '-' + str.substring(4, 6) + '-' + str.substring(6, 8);
        String time = str.substring(8, 10) + ':' + str.substring(10, 12) + ':' + str.substring(12, 14);
        String stamp = date + ' ' + time;
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.parse(stamp);
        } catch (ParseException e) {
            return false;
        }

        return true;
    }

    /**
     * Caches the system 24-hour setting for the getClockString calls that have no Context.
     */
    public static void load(final Context context) {
        sIs24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
    }

    public static boolean is24HourFormat() {
        return sIs24HourFormat;
    }

    private static void log(final String msg) {
        if (DEBUG) {
            android.util.Log.d(TAG, msg);
        }
    }
}
