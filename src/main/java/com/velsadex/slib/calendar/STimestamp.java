/*
 * Converts between epoch seconds, local day numbers counted from 1970-01-01 (the dep or depoch
 * values), calendar dates and minute-of-day clocks, and renders them as text. getDepoch(long)
 * turns an instant into a day number using the default time zone offset at that instant, and
 * getDayBeginEpoch maps a day back to its local midnight. Most day helpers take that route through
 * getDepTime and STime to recover year, month and day, then rebuild a day number with
 * getDepoch(year, month, day). All text output goes through one private pattern engine, which
 * splits a pattern into runs of equal characters and fills each run from an STime. Month names,
 * weekday names, digits and the 12/24-hour choice come from SRes.major() and the app language.
 */
package com.velsadex.slib.calendar;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SRes;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SText;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Every member is static and no field changes, so each call reads the default time zone and the
 * SRes settings afresh.
 */
public class STimestamp {
    private static final boolean DEBUG = false;
    private static final String TAG = "STimestamp";

    /**
     * Weekday numbers run 0 to 6 with 1970-01-01 as 4; since that date was a Thursday, 0 is
     * Sunday, and getWeekBeginDepoch starts weeks there.
     */
    private static final int WEEKDAY_1970_01_01 = 4;

    /**
     * Equal to NULL_EPOCH; ISNULL and the other checks treat any value at or below it as "no
     * time", not only this exact value.
     */
    public static final long NULL_TIMESTAMP = -281474976710656L;

    public static final int DAY_SECOND = 24 * 3600;
    private static final int CLOCK_MAX = 24 * 60;

    public static final int DEPOCH_MIN = -4371222;
    /**
     * DEPOCH_MAX_WEEKDAY and DEPOCH_MIN_WEEKDAY below are what getDepochWeekday gives for these
     * bounds: (4 + 2932896) % 7 = 5, and (4 - 4371222) % 7 = -5, which is raised to 2.
     */
    public static final int DEPOCH_MAX = 2932896;
    /**
     * 30 years of 365 days plus the seven leap days 1972 to 1996 gives 10957, the anchor for the
     * date arithmetic in getDepoch(year, month, day).
     */
    public static final int DEPOCH_2000_1_1 = 365 * 30 + 7;

    /**
     * 70 years of 365 days plus 17 leap days (1904 to 1968) back from 1970 gives -25567.
     */
    public static final int DEPOCH_1900_1_1 = -25567;
    public static final long NULL_EPOCH = -281474976710656L;
    /**
     * The "no day" value for day numbers; isDepNull and getDayBeginEpoch treat anything at or
     * below it as null.
     */
    private static final int DEPOCH_NULL = -16777216;

    /**
     * Only the low seven bits, one per weekday 0 to 6, take part in the weekday flag helpers;
     * higher bits are dropped.
     */
    private static final int WEEKDAY_FLAG_MASK = 0x7F;

    /**
     * 720 minutes, the clock value of noon, which splits AM from PM in getClockString.
     */
    private static final int MID_DAY_CLOCK = CLOCK_MAX / 2;

    public static final int YEAR_MAX = 9999;
    public static final int YEAR_MIN = -9999;

    public static final int DEPOCH_MAX_WEEKDAY = 5;
    public static final int DEPOCH_MIN_WEEKDAY = 2;

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static boolean ISNULL(long epochSec) {
        return epochSec <= NULL_EPOCH;
    }

    public static long NULL() {
        return NULL_EPOCH;
    }

    public static boolean validWeekday(int day) {
        return day >= 0 && day < 7;
    }

    public static int depNull() { return DEPOCH_NULL; }

    public static boolean isDepNull(int day) { return day <= DEPOCH_NULL; }

    /**
     * Passing the null sentinel makes getDepoch(long) use the current time, so this is today's
     * local day number.
     */
    public static int getDepoch() {
        return getDepoch(NULL_TIMESTAMP);
    }

    /**
     * Any value at or below the null sentinel means "now".
     */
    public static int getDepoch(long epochSec) {
        if (ISNULL(epochSec))
            epochSec = getCurEpoch();

        // The local offset in minutes is converted to seconds and added before dividing, so the
        // day number follows local midnight rather than UTC. The division rounds down, so times
        // before 1970 fall on their own day.
        return (int) Math.floorDiv(epochSec + getTimeZone(epochSec) * 60L, (long) DAY_SECOND);
    }

    public static String getDepochShortString(int dep, boolean hasYear) {
        return getDepochShortString(dep, true, hasYear);
    }

    /**
     * The pattern is built by SRes from the flags, and the day is formatted at its local midnight
     * in the app language.
     */
    public static String getDepochShortString(int dep, boolean en, boolean hasYear) {
        String pattern = SRes.major().datePattern(true, true, en, true, hasYear);

        log("getDepochShortString pattern: " + pattern);
        return getDepDateStringWithPattern(dep, pattern);
    }

    public static String getDepochDateString(int dep, boolean shortMode) {
        return getDepDateStringWithPattern(dep, SRes.major().datePattern(false, true, true, true, shortMode));
    }

    /**
     * Returns DEPOCH_NULL for year 0, years outside -9999..9999, months outside 1..12 and days
     * past the month's length. Negative years count with no year zero, so -1 is the year before 1.
     */
    public static int getDepoch(int year, int month, int day) {
        if (year == 0)
            return DEPOCH_NULL;

        if (year < YEAR_MIN || year > YEAR_MAX)
            return DEPOCH_NULL;

        if (month < 1 || month > 12)
            return DEPOCH_NULL;

        boolean leap = isLeapYear(year);
        int dayMax = STime.DAYS_IN_MONTH[month - 1];
        // February gets one day more than its table entry in a leap year, so day 29 passes the
        // range check only then.
        if (month == 2 && leap)
            dayMax += 1;
        if (day < 1 || day > dayMax)
            return DEPOCH_NULL;

        // Shifting negative years by one more lines -1 up with the year before 1, matching the
        // shift in isLeapYear.
        int yearsFromBase = year - 2000;
        if (year < 0)
            yearsFromBase = year - 1999;
        int epochDay = DEPOCH_2000_1_1 + yearsFromBase * 365;
        // add the leap days between 2000 and the given year
        int multi400 = yearsFromBase / 400;
        yearsFromBase %= 400;
        epochDay += multi400 * 97;
        if (yearsFromBase > 0)
            epochDay += 1;
        int multi100 = yearsFromBase / 100;
        yearsFromBase %= 100;
        epochDay += multi100 * 24;
        multi100 = yearsFromBase;
        if (multi100 > 0)
            multi100 -= 1;
        epochDay += multi100 / 4;

        // Days before the month plus the zero-based day; in a leap year, dates after February gain
        // the 29th.
        int yearDay = STime.DAYS_OF_YEAR_TILL_MONTH[month - 1] + day - 1;
        if (month > 2 && leap)
            yearDay += 1;

        return epochDay + yearDay;
    }

    public static int getDepochWeekday(long dep) {
        // Java's % keeps the sign of the dividend, so days before 1970 can give a negative
        // remainder; dep -5 gives (4 - 5) % 7 = -1, raised to 6.
        int weekday = (int) ((WEEKDAY_1970_01_01 + dep) % 7);

        if (weekday < 0)
            weekday += 7;

        return weekday;
    }

    public static STime getTime(long epochSec) {
        return getTime(epochSec, getTimeZone(epochSec));
    }

    public static STime getDepTime(int dep) {
        return getTime(getDayBeginEpoch(dep));
    }

    /**
     * Finds the latest weekday-0 day at or before dep; a null dep means this week. For dep 0, days
     * 4 / 7 * 7 - 4 = -4. For dep -10, days -6 truncates toward zero to 0, giving -4, which is
     * after dep, so 7 is taken off to reach -11.
     */
    public static int getWeekBeginDepoch(int dep) {
        if (isDepNull(dep))
            dep = getDepoch();

        int days = dep + WEEKDAY_1970_01_01;
        int weekBeginDep = days / 7 * 7 - WEEKDAY_1970_01_01;

        return weekBeginDep > dep ? (weekBeginDep - 7) : weekBeginDep;
    }

    public static int getMonthBeginDepoch(int dep) {
        STime st = getDepTime(dep);
        if (!st.isNull())
            return getDepoch(st.year, st.month, 1);
        else
            return DEPOCH_NULL;
    }

    public static int getMonthEndDepoch(int dep) {
        return getMonthEndDepoch(dep, DEPOCH_NULL);
    }

    /**
     * monthBeginDep lets a caller pass a first-of-month day already computed; it is used as is, so
     * it must belong to dep's month. With the null sentinel it is computed here. For any day in
     * February 2024, the begin is 19754 and the end is 19754 + 29 - 1 = 19782.
     */
    public static int getMonthEndDepoch(int dep, int monthBeginDep) {
        int ret = DEPOCH_NULL;

        STime st = getDepTime(dep);
        if (!st.isNull()) {
            if (isDepNull(monthBeginDep)) {
                monthBeginDep = getDepoch(st.year, st.month, 1);
                if (isDepNull(monthBeginDep))
                    return DEPOCH_NULL;
            }

            int monthMaxDay = STime.DAYS_IN_MONTH[st.month - 1];
            if (st.month == 2 && isLeapYear(st.year))
                monthMaxDay += 1;

            ret = monthBeginDep + monthMaxDay - 1;
        }

        return ret;
    }

    public static int getYearBeginDepoch(int dep) {
        int ret = DEPOCH_NULL;

        STime st = getDepTime(dep);
        if (!st.isNull())
            ret = getDepoch(st.year, 1, 1);

        return ret;
    }

    public static int getYearEndDepoch(int dep) {
        int ret = DEPOCH_NULL;

        STime st = getDepTime(dep);
        if (!st.isNull())
            ret = getDepoch(st.year, 12, 31);

        return ret;
    }

    public static int getWeekday(long epochSec) {
        return STimestamp.getDepochWeekday(STimestamp.getDepoch(epochSec));
    }

    /**
     * minutes is the UTC offset handed to STime.gen together with the instant in milliseconds.
     */
    public static STime getTime(long epochSec, int minutes) {
        return STime.gen(epochSec * 1000, minutes);
    }

    public static long getDayBeginEpoch(int dep) {
        if (dep <= DEPOCH_NULL)
            dep = getDepoch();

        // This is the inverse of getDepoch: local midnight of the day as epoch seconds. Any dep at
        // or below the null sentinel means today. The offset is read near that midnight, then at
        // it, so a day in the other DST season keeps its own offset.
        long localSec = dep * (long) DAY_SECOND;
        // With an offset of 540 minutes, dep 1 gives localSec 86400, and the result is 86400 -
        // 32400 = 54000.
        return localSec - 60L * getTimeZone(localSec - 60L * getTimeZone(localSec));
    }

    public static int getClock(long epochSec) {
        if (epochSec <= NULL_EPOCH)
            epochSec = getCurEpoch();

        int timeZone = getTimeZone(epochSec);

        // The offset is applied first so the result is minutes since local midnight, from 0 to
        // 1439, a pre-1970 epoch included.
        return (int)(Math.floorMod(epochSec + timeZone * 60L, (long) DAY_SECOND) / 60);
    }

    public static long getCurEpoch() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Both days are rebuilt from local midnight with the current offset. Returns the absolute year
     * difference when month and day match, or -1 when they don't; February 29 of 2024 and of 2020
     * gives 4.
     */
    public static int checkSameDateOfYear(int dep1, int dep2) {
        if (isDepNull(dep1))
            dep1 = getDepoch();
        if (isDepNull(dep2))
            dep2 = getDepoch();

        int timeZone = getTimeZone();
        long offset = timeZone * 60L;
        STime st1 = getTime(dep1 * (long) DAY_SECOND - offset, timeZone);
        STime st2 = getTime(dep2 * (long) DAY_SECOND - offset, timeZone);
        if (!st1.isNull() && !st2.isNull() && st1.month == st2.month && st1.day == st2.day) {
            int years = st1.year - st2.year;
            return years < 0 ? -years : years;
        }

        return -1;
    }

    /**
     * Returns the absolute difference of the month numbers alone, with the year not compared, so
     * 15 January 2023 and 15 March 2024 give 2. A match needs equal day numbers, or, when
     * matchMonthEnd is set, both days reported by STime as month ends; anything else gives -1.
     */
    public static int checkSameDayOfMonth(int dep1, int dep2, boolean matchMonthEnd) {
        if (isDepNull(dep1))
            dep1 = getDepoch();
        if (isDepNull(dep2))
            dep2 = getDepoch();

        int timeZone = getTimeZone();
        long offset = timeZone * 60L;
        STime st1 = getTime(dep1 * (long) DAY_SECOND - offset, timeZone);
        STime st2 = getTime(dep2 * (long) DAY_SECOND - offset, timeZone);
        if (!st1.isNull() && !st2.isNull()) {
            int months = st1.month - st2.month;
            if (months < 0)
                months = -months;

            if (st1.day == st2.day || matchMonthEnd && st1.isMonthEnd() && st2.isMonthEnd())
                return months;

            log("notSameDayOfMonth check end");
        }

        return -1;
    }

    public static int addDepochYearMonDays(int dep, int years, int months, int days) {
        return addDepochYearMonDays(dep, years, months, days, false);
    }

    public static int addDepochYearMonths(int dep, int years, int months) {
        return addDepochYearMonDays(dep, years, months, 0, false);
    }

    /**
     * Days are added first as whole day numbers, then months and years are applied to the
     * resulting date. The month is normalized into 1..12 and carries into years. A day past the
     * target month's end is clipped to the last day when clipEnd is set, or else rolls into the
     * next month. From 31 January 2023 plus one month, clipEnd gives 28 February, and without it 3
     * March.
     */
    public static int addDepochYearMonDays(int dep, int years, int months, int days, boolean clipEnd) {
        if (isDepNull(dep))
            return DEPOCH_NULL;

        long rEpochSec = STimestamp.getDayBeginEpoch(dep + days);
        if (STimestamp.ISNULL(rEpochSec))
            return DEPOCH_NULL;

        STime st = STimestamp.getTime(rEpochSec);
        if (st.isNull())
            return DEPOCH_NULL;

        int rMon = st.month + months;
        // The loops move whole years out of months in either direction, so months of -14 from
        // March becomes January two years earlier.
        while (rMon < 1) {
            rMon += 12;
            years--;
        }
        while (rMon > 12) {
            rMon -= 12;
            years++;
        }

        int rDay = st.day;
        // The month length is that of the target year, so February has 29 days in a leap year.
        int maxDaysOfMon = getDayMax(st.year + years, rMon);
        if (rDay > maxDaysOfMon) {
            if (clipEnd)
                rDay = maxDaysOfMon;
            else {
                rDay -= maxDaysOfMon;
                rMon++;
                if (rMon > 12) {
                    rMon = 1;
                    years++;
                }
            }
        }

        int rYear = st.year + years;
        if (rYear > YEAR_MAX || rYear < YEAR_MIN)
            return DEPOCH_NULL;

        // There is no year zero, so a result of 0 steps to 1 or -1 in the direction of the shift.
        // The direction comes from years, or months if years is 0, or days if both are 0. With all
        // three 0, the day is null.
        if (rYear == 0) {
            if (years > 0)
                rYear = 1;
            else if (years < 0)
                rYear = -1;
            else {
                if (months > 0)
                    rYear = 1;
                else if (months < 0)
                    rYear = -1;
                else {
                    if (days > 0)
                        rYear = 1;
                    else if (days < 0)
                        rYear = -1;
                    else
                        return DEPOCH_NULL;
                }
            }
        }

        return getDepoch(rYear, rMon, rDay);
    }

    /**
     * Zero gives "Z" and an offset STime rejects gives an empty string; otherwise the result is a
     * sign and two-digit hours and minutes, so 330 gives "+05:30" and -480 gives "-08:00".
     */
    public static String timeZoneString(int minutes) {
        if (minutes == 0)
            return "Z";
        else if (STime.invalidTimeZone(minutes))
            return "";


        StringBuilder sb = new StringBuilder();
        if (minutes > 0)
            sb.append('+');
        else {
            sb.append('-');
            minutes = -minutes;
        }

        int hour = minutes / 60;
        int min = minutes % 60;

        sb.append(hour < 10 ? "0" + hour : "" + hour);
        sb.append(':');
        sb.append(min < 10 ? "0" + min : "" + min);

        return sb.toString();
    }

    private static String makeIsoStr(long epochSec, int minutes) {
        // 'T' is not a field letter in the pattern engine, so it is copied through literally; 'h'
        // is the 0-23 hour whatever the 12/24-hour setting.
        return getDateStringWithPattern(epochSec, minutes, "yyyy-MM-ddThh:mm:ss", "en-us") + timeZoneString(minutes);
    }

    public static String getTimestamp(long epochSec) {
        // Uses the offset in effect at that instant, so a result could read like
        // 2024-01-01T09:05:00+09:00.
        return makeIsoStr(epochSec, getTimeZone(epochSec));
    }

    public static String getTimestamp(long epochSec, int minutes) {
        return makeIsoStr(epochSec, minutes);
    }

    /**
     * The language is fixed to en-us here rather than taken from the app setting, which the other
     * public formatters use.
     */
    public static String getConfigDateString(long epochSec) {
        return getDateStringWithPattern(epochSec, "yyyy-MM-dd", "en-us");
    }

    private static String getDateStringWithPattern(long epochSec, String pattern) {
        return getDateStringWithPattern(epochSec, getTimeZone(epochSec), pattern, null);
    }

    private static String getDateStringWithPattern(long epochSec, String pattern, String lang) {
        return getDateStringWithPattern(epochSec, getTimeZone(epochSec), pattern, lang);
    }

    /**
     * Returns "" for a null epoch. An empty pattern falls back to the SRes default, and an empty
     * forceLang to the app language. The "th-th" language switches years to the Buddhist era.
     */
    private static String getDateStringWithPattern(long epochSec, int timeZone, String pattern, String forceLang) {
        if (ISNULL(epochSec))
            return "";

        if (pattern == null || pattern.isEmpty()) {
            pattern = SRes.major().datePattern(true, true, true, true, false);
        }

        String lang = forceLang;
        if (lang == null || lang.isEmpty()) {
            lang = SAppInfo.getLang();
        }

        STime st = getTime(epochSec, timeZone);

        // Consecutive equal characters are grouped into runs, so "yyyy-MM-dd" becomes y×4, -×1,
        // M×2, -×1, d×2, and each run is rendered once with its length.
        ArrayList<DatePat> patList = new ArrayList<>();
        DatePat curPat = null;
        for (int i = 0; i < pattern.length(); i++) {
            char tmp = pattern.charAt(i);
            if (curPat == null || curPat.ch != tmp) {
                if (curPat != null)
                    patList.add(curPat);

                curPat = new DatePat();
            }

            curPat.ch = tmp;
            curPat.count++;
        }
        // The last run is never closed inside the loop, so it is added here.
        patList.add(curPat);

        StringBuilder sb = new StringBuilder();
        boolean seg = false;
        for (int i = 0; i < patList.size(); i++) {
            DatePat pat = patList.get(i);

            // a '^' escapes the first character of the following run
            if (seg) {
                seg = false;
                sb.append(pat.ch);
                // With the escaped character written, the rest of the run is still read as a
                // field, so "^dd" gives a literal d followed by a one-letter day.
                pat.count--;
                if (pat.count <= 0)
                    continue;
            }

            String str = null;
            switch (pat.ch) {
                case 'y':
                    int y = st.year;
                    if (lang != null && lang.equals("th-th"))
                        y = toBuddhistEraYear(y);
                    // Two letters keep only the last two digits, padded, so 2005 gives "05"; other
                    // counts pad to the count up to four digits.
                    if (pat.count == 2)
                        y %= 100;
                    str = getPatStr(y, pat.count, lang);
                    break;
                case 'M':
                    // Three or more letters take the month name from SRes, with the flag true only
                    // for exactly three; fewer letters give the number.
                    if (pat.count >= 3)
                        str = SRes.major().monthName(st.month, pat.count <= 3);
                    else
                        str = getPatStr(st.month, pat.count, lang);
                    break;
                case 'd':
                    str = getPatStr(st.day, pat.count, lang);
                    break;
                case 'E':
                    str = getWeekStr(st.epoch, pat.count);
                    break;
                // 'h' always prints the 0-23 hour, while 'H' below follows the device's 12/24-hour
                // setting, where 13 becomes 1 and 0 becomes 12.
                case 'h':
                    str = getPatStr(st.hour, pat.count, lang);
                    break;
                case 'H':
                    int hour = st.hour;
                    if (!SRes.major().is24HourFormat()) {
                        hour %= 12;
                        if (hour == 0)
                            hour = 12;
                    }
                    str = getPatStr(hour, pat.count, lang);
                    break;
                case 'm':
                    str = getPatStr(st.minute, pat.count, lang);
                    break;
                case 's':
                    str = getPatStr(st.second, pat.count, lang);
                    break;
                case 'a':
                    // The AM/PM marker appears only in 12-hour mode; in 24-hour mode the run
                    // writes nothing.
                    if (!SRes.major().is24HourFormat())
                        str = SRes.major().clock12AmPm(st.hour < 12);
                    break;
                case '^':
                    seg = true;
                    break;
                default:
                    sb.append(pat.ch);
                    break;
            }

            if (str != null)
                sb.append(str);
        }

        String str = sb.toString();

        log("getDateStringWithPattern: " + str);
        return str;
    }

    /**
     * Writes a sign for negatives and then up to four digits, each converted by SText.getDigit for
     * the language. A digit position is printed when the value reaches it or when pat asks for
     * that width, so 7 with pat 2 gives "07" and 123 with pat 1 gives "123". Only the last four
     * digits of larger values are kept.
     */
    private static String getPatStr(int var, int pat, String lang) {
        StringBuilder sb = new StringBuilder();

        if (var < 0) {
            sb.append('-');
            var = -var;
        }

        int tmp = var % 10000;
        if (var >= 1000 || pat >= 4)
            sb.append(SText.getDigit(tmp / 1000, lang));

        tmp %= 1000;
        if (var >= 100 || pat >= 3)
            sb.append(SText.getDigit(tmp / 100, lang));

        tmp %= 100;
        if (var >= 10 || pat >= 2)
            sb.append(SText.getDigit(tmp / 10, lang));

        sb.append(SText.getDigit(tmp % 10, lang));

        return sb.toString();
    }

    /**
     * A run of one repeated pattern character and its length, built and read only by the pattern
     * engine.
     */
    public static class DatePat {
        char ch = 0;
        int count = 0;

        private DatePat() {}
    }

    /**
     * Gives the resource text for today, yesterday or tomorrow relative to the current local day,
     * and "" for other days or a null context.
     */
    public static String getPrettyDepochName(Context context, int dep) {
        if (context == null)
            return "";

        int nameId = 0;

        int today = getDepoch();

        if (dep == today)
            nameId = R.string.slib_today;
        else if (dep == (today - 1))
            nameId = R.string.slib_yesterday;
        else if (dep == (today + 1))
            nameId = R.string.slib_tomorrow;
        
        if (nameId == 0)
            return "";
        
        return context.getString(nameId);
    }

    public static String getDepPrettyDateString(
            Context context, int dep, boolean longMonth, boolean longDay, boolean hasYear) {
        String name = getPrettyDepochName(context, dep);
        if (name == null || name.isEmpty()) {
            return getDepDateStringWithPattern(dep, SRes.major().datePattern(longMonth, longDay, true, true, hasYear));
        }
        return name;
    }

    /**
     * When the day has a relative name, the date is shown without its year and the name follows in
     * parentheses; otherwise hasYear applies.
     */
    public static String getDepFullPrettyDateString(
            Context context, int dep, boolean longMonth, boolean longDay, boolean hasYear) {
        String name = getPrettyDepochName(context, dep);
        if (name != null && !name.isEmpty()) {
            return getDepDateStringWithPattern(dep, SRes.major().datePattern(longMonth, longDay, true, true, false))
                    + " (" + name + ")";
        }
        return getDepDateStringWithPattern(dep, SRes.major().datePattern(longMonth, longDay, true, true, hasYear));
    }

    public static String getFullPrettyTimeString(
            Context context, long epochSec, boolean longMonth, boolean longDay, boolean hasSecond) {
        String name = getPrettyDepochName(context, getDepoch(epochSec));
        String datePattern = SRes.major().datePattern(longMonth, longDay, false, true, false);
        if (name != null && !name.isEmpty())
            datePattern += " (N)";

        // The time part starts as H:mm (or H:mm:ss); in 12-hour mode it is wrapped in
        // clock12Pattern at "XX". The dtPattern template then takes the date pattern at "D" and
        // the time pattern at "T".
        String clockPattern = SRes.major().clock12Pattern();
        String tpa = "H:mm";
        if (hasSecond)
            tpa = "H:mm:ss";
        if (!SRes.major().is24HourFormat())
            tpa = clockPattern.replace("XX", tpa);
        String format = SRes.major().dtPattern(true).replace("D", datePattern).replace("T", tpa);

        String timeStr = getDateStringWithPattern(epochSec, format);

        // The "N" placeholder is inserted into the pattern because the name itself may contain
        // pattern letters. It is swapped in only after formatting, with its brackets, so an N in a
        // month name stays.
        if (name != null && !name.isEmpty())
            timeStr = timeStr.replace("(N)", "(" + name + ")");

        return timeStr;
    }

    public static String getPrettyTimeString(
            Context context, long epochSec, boolean longMonth, boolean longDay, boolean hasSecond) {
        String name = getPrettyDepochName(context, getDepoch(epochSec));

        // For today, yesterday or tomorrow, the whole date part is the letter N, which the engine
        // writes as is and which is then swapped for the name.
        String datePattern = name != null && !name.isEmpty() ? "N" : SRes.major().datePattern(longMonth, longDay, false, true, false);

        String clockPattern = SRes.major().clock12Pattern();
        String tpa = "H:mm";
        if (hasSecond)
            tpa = "H:mm:ss";
        if (!SRes.major().is24HourFormat())
            tpa = clockPattern.replace("XX", tpa);

        String format = SRes.major().dtPattern(true).replace("D", datePattern).replace("T", tpa);

        String timeStr = getDateStringWithPattern(epochSec, format);

        if (name != null && !name.isEmpty())
            timeStr = timeStr.replace("N", name);

        return timeStr;
    }

    private static String getDepDateStringWithPattern(int dep, String pattern) {
        // The day is formatted at its local midnight, so any time fields in the pattern show the
        // clock at that midnight.
        return getDateStringWithPattern(getDayBeginEpoch(dep), pattern, SAppInfo.getLang());
    }

    public static int getTimeZone() {
        return getTimeZone(getCurEpoch());
    }

    /**
     * Returns the offset in minutes east of UTC, such as 330 for UTC+5:30, or 0 if no default zone
     * is returned.
     */
    public static int getTimeZone(long epochSec) {
        TimeZone tz = TimeZone.getDefault();
        if (tz == null)
            return 0;

        // The offset in effect at the given time is used, including DST, so a time in the other
        // DST season is not shifted by the DST difference.
        return tz.getOffset(epochSec * 1000L) / (60 * 1000);
    }

    public static String getDateString(long epochSec, boolean short_mode) {
        return getDateStringWithPattern(epochSec, SRes.major().datePattern(false, true, true, true, short_mode));
    }

    public static String getDepMonthDayString(int dep, boolean abbr, boolean two_digit) {
        return getDepDateStringWithPattern(dep, SRes.major().datePattern(abbr, false, false, true, two_digit));
    }

    public static String getYearMonthString(long epochSec, boolean abbr) {
        return getDateStringWithPattern(epochSec, SRes.major().datePattern(abbr, true, true, false, false));
    }

    public static String getDepYearMonthString(int dep, boolean abbr) {
        return getDepDateStringWithPattern(dep, SRes.major().datePattern(abbr, true, true, false, false));
    }

    public static String getMonthString(long epochSec) {
        return getDateStringWithPattern(epochSec, "MMM");
    }

    public static String getDepMonthString(int dep) {
        return getDepDateStringWithPattern(dep, "MMM");
    }

    public static String getDepYearString(int dep) {
        return getDepDateStringWithPattern(dep, SRes.major().yearPattern());
    }

    public static String getTimeString(long epochSec, boolean short_mode, boolean hasSecond) {
        String datePattern = SRes.major().datePattern(false, true, true, true, short_mode);

        String clockPattern = SRes.major().clock12Pattern();
        String tpa = "H:mm";
        if (hasSecond)
            tpa = "H:mm:ss";
        if (!SRes.major().is24HourFormat())
            tpa = clockPattern.replace("XX", tpa);
        String format = SRes.major().dtPattern(false).replace("D", datePattern).replace("T", tpa);

        return getDateStringWithPattern(epochSec, format);
    }

    public static long getEpoch(String ts) {
        // Returns whatever epoch STime.parse produces for the text, with no null check here.
        return STime.parse(ts).epoch;
    }

    public static String getYearString(long epochSec, boolean full) {
        return getDateStringWithPattern(epochSec, full ? "yyyy" : SRes.major().yearPattern());
    }

    public static String getWeekdayString(long epochSec, boolean abbr) {
        // "E" has fewer than three letters, so getWeekStr passes abbr true; "EEE" passes false.
        return getDateStringWithPattern(epochSec, abbr ? "E" :"EEE");
    }

    /**
     * Returns 0 for a month outside 1..12; otherwise the table value, plus one for February in a
     * leap year.
     */
    public static int getDayMax(int year, int month) {
        boolean isLeap = isLeapYear(year);

        if (month > 0 && month <= 12) {
            int dayMax = STime.DAYS_IN_MONTH[month - 1];

            return (month != 2 || !isLeap) ? dayMax : dayMax + 1;
        }

        return 0;
    }

    public static String getCurTime() {
        return makeIsoStr(getCurEpoch(), getTimeZone());
    }

    public static boolean chkWeekdayFlag(int flags, int index) {
        return validWeekday(index) && ((flags & WEEKDAY_FLAG_MASK) & (1 << index)) != 0;
    }

    /**
     * Sets or clears one weekday bit within the seven-bit mask. A change that would leave no bit
     * set is undone, so clearing index 2 from 0b0000100 returns 0b0000100. An invalid index
     * returns the masked flags unchanged.
     */
    public static int setWeekdayFlag(int flags, int index, boolean set) {
        int r = flags & WEEKDAY_FLAG_MASK;

        if (validWeekday(index)) {
            if (set)
                r |= 1 << index;
            else
                r &= ~(1 << index);

            if (r == 0)
                r = flags & WEEKDAY_FLAG_MASK;
        }

        return r;
    }

    /**
     * Flips one weekday bit with the same rules as setWeekdayFlag: the last set bit can't be
     * cleared, and bits above the seventh are dropped.
     */
    public static int toggleWeekdayFlag(int flags, int index) {
        int r = flags & WEEKDAY_FLAG_MASK;

        if (validWeekday(index)) {
            if ((r & (1 << index)) == 0)
                r |= 1 << index;
            else
                r &= ~(1 << index);

            if (r == 0)
                r = flags & WEEKDAY_FLAG_MASK;
        }

        return r;
    }

    public static boolean isAllWeekdayFlag(int flags) {
        return (flags & WEEKDAY_FLAG_MASK) == 0x7F;
    }

    public static String getClockString(int clock) {
        return getClockString(clock, true);
    }

    /**
     * A negative clock gives "". The hour wraps at 1440 minutes; in 12-hour mode it has no leading
     * zero and 0 becomes 12. With alwaysIncludeAmPm, the time is put into clock12Pattern at "XX"
     * and the marker at "a". Clock 810 gives "13:30" in 24-hour mode and "1:30" with a PM marker
     * in 12-hour mode.
     */
    public static String getClockString(int clock, boolean alwaysIncludeAmPm) {
        String str = "";
        if (clock >= 0) {
            String lang = SAppInfo.getLang();
            int h;
            String amPm = "";
            String amPat = null;
            int wHour = 2;
            if (SRes.major().is24HourFormat())
                h = (clock % CLOCK_MAX) / 60;
            else {
                h = (clock % CLOCK_MAX) / 60 % 12;
                if (h == 0)
                    h = 12;

                wHour = 1;
                if (alwaysIncludeAmPm) {
                    amPat = SRes.major().clock12Pattern();
                    amPm = SRes.major().clock12AmPm(clock < MID_DAY_CLOCK);
                }
            }
            int m = clock % 60;
            str = getPatStr(h, wHour, lang) + ":" + getPatStr(m, 2, lang);

            if (amPat == null || amPat.isEmpty())
                return str;
            else
                return amPat.replace("XX", str).replace("a", amPm);
        }

        return str;
    }

    public static String getWeekdayName(int weekday, boolean abbr) {
        return SRes.major().weekName(weekday, abbr);
    }

    /**
     * Fewer than three E letters pass abbr true to the SRes weekday name.
     */
    private static String getWeekStr(long epochSec, int count) {
        int weekday = getWeekday(epochSec);

        return getWeekdayName(weekday, count < 3);
    }

    public static String getShortDateString(long epochSec, boolean short_mode) {
        return getDateStringWithPattern(epochSec, SRes.major().datePattern(true, true, true, true, short_mode));
    }

    public static String getShortTimeString(long epochSec, boolean longMonth) {
        return getShortTimeString(epochSec, longMonth, false);
    }

    public static String getShortTimeString(long epochSec, boolean longMonth, boolean hasSecond) {
        String datePattern = SRes.major().datePattern(true, longMonth, false, true, false);

        String clockPattern = SRes.major().clock12Pattern();
        String tpa = "H:mm";
        if (hasSecond)
            tpa = "H:mm:ss";
        if (!SRes.major().is24HourFormat())
            tpa = clockPattern.replace("XX", tpa);

        String format = SRes.major().dtPattern(true).replace("D", datePattern).replace("T", tpa);
        return getDateStringWithPattern(epochSec, format);
    }

    /**
     * A non-negative sum wraps into 0..1439, so 1430 + 20 gives 10; Java's % keeps a negative sum
     * negative, so -30 stays -30, outside validClock.
     */
    public static int addClockMinutes(int clock, int minutes) {
        return (clock + minutes) % CLOCK_MAX;
    }

    /**
     * Negative years are shifted by one because there is no year zero, so -1 is tested as 0 and is
     * leap, and so is -5.
     */
    public static boolean isLeapYear(int year) {
        if (year < 0)
            year += 1;
        return year % 400 == 0 || year % 4 == 0 && year % 100 != 0;
    }

    public static boolean validClock(int clock) {
        return clock >= 0 && clock < CLOCK_MAX;
    }

    /**
     * Adds 543 to years from 1 up. Years from -543 to -1 add 544 so the missing year zero is
     * skipped, making -1 become 543 next to year 1 as 544. Earlier years are returned unchanged.
     */
    private static int toBuddhistEraYear(int year) {
        if (year < -543)
            return year;
        if (year < 0)
            return year + 544;
        return year + 543;
    }

    public static String getTimeSuffix() {
        // Fourteen digits of the current local time, using the 0-23 'h' hour and the app
        // language's digits, such as 20240101090500.
        return getDateStringWithPattern(getCurEpoch(), "yyyyMMddhhmmss");
    }
}
