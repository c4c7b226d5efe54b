/*
 * Caches localized date and time strings in one shared instance, and records which image to put in
 * which view of which activity. checkIn(Context) fills the caches: it first sets registered images
 * on matching ImageViews of the given activity, then loads patterns, AM/PM markers, and month and
 * weekday names from string resources, picking variants by the language and region from SAppInfo.
 * Until checkIn runs, the string getters return "" and the name and date-pattern entries are null.
 * Registrations from register and regImgBack only take effect on the next checkIn.
 */
package com.velsadex.slib.core;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccInfoActivity;
import com.velsadex.slib.account.SCancellationActivity;
import com.velsadex.slib.account.SFindLocalPwdActivity;
import com.velsadex.slib.account.SFindPasswordActivity;
import com.velsadex.slib.account.SLoginActivity;
import com.velsadex.slib.account.SModifyEmailActivity;
import com.velsadex.slib.account.SModifyPhoneActivity;
import com.velsadex.slib.account.SRegisterActivity;
import com.velsadex.slib.account.SSecurityCenterActivity;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SSearchActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SSyncActivityBase;

import java.util.ArrayList;
import java.util.List;

public class SRes {
    private static final String TAG = "SRes";
    static final boolean DEBUG = false;

    /**
     * Created on the first major() call and never reset here.
     */
    private static SRes sInstance;

    /**
     * Scanned in insertion order on every checkIn. Duplicates are kept, so if two entries target
     * the same view, the later one's image is set last and stays.
     */
    private final List<Item> mItemList;

    /**
     * Indexes into mDatePatterns and into the three resource lists below. Each list must keep this
     * order, and DATE_PATTERN_TOTAL (10) is their common length.
     */
    private static final int DATE_PATTERN_SHORT_YMDE = 0;
    private static final int DATE_PATTERN_SHORT_YMD = 1;
    private static final int DATE_PATTERN_SHORT_YM = 2;
    private static final int DATE_PATTERN_SHORT_MDE = 3;
    private static final int DATE_PATTERN_SHORT_MD = 4;
    private static final int DATE_PATTERN_LONG_YMDE = 5;
    private static final int DATE_PATTERN_LONG_YMD = 6;
    private static final int DATE_PATTERN_LONG_YM = 7;
    private static final int DATE_PATTERN_LONG_MDE = 8;
    private static final int DATE_PATTERN_LONG_MD = 9;
    private static final int DATE_PATTERN_TOTAL = 10;

    /**
     * Index 0 holds month 1, because monthName subtracts one.
     */
    private final String mMonthNames[];
    private final String mShortMonthNames[];
    /**
     * Indexed directly by the weekday argument of weekName, 0 through 6.
     */
    private final String mWeekNames[];
    private final String mShortWeekNames[];

    private final String [] mDatePatterns;

    /**
     * Default pattern resources, ordered to match the DATE_PATTERN_* indices.
     */
    private static final int DATE_PATTERN_STR_RES_LIST[] = new int[] {
            R.string.slib_pattern_short_ymde,
            R.string.slib_pattern_short_ymd,
            R.string.slib_pattern_short_ym,
            R.string.slib_pattern_short_mde,
            R.string.slib_pattern_short_md,
            R.string.slib_pattern_long_ymde,
            R.string.slib_pattern_long_ymd,
            R.string.slib_pattern_long_ym,
            R.string.slib_pattern_long_mde,
            R.string.slib_pattern_long_md
    };

    /**
     * Chosen only when the language is "en-us" and the region is "US".
     */
    private static final int US_DATE_PATTERN_STR_RES_LIST[] = new int[] {
            R.string.slib_us_pattern_short_ymde,
            R.string.slib_us_pattern_short_ymd,
            R.string.slib_us_pattern_short_ym,
            R.string.slib_us_pattern_short_mde,
            R.string.slib_us_pattern_short_md,
            R.string.slib_us_pattern_long_ymde,
            R.string.slib_us_pattern_long_ymd,
            R.string.slib_us_pattern_long_ym,
            R.string.slib_us_pattern_long_mde,
            R.string.slib_us_pattern_long_md
    };

    /**
     * Chosen only when the language is "fr-fr" and the region is "CA".
     */
    private static final int CA_DATE_PATTERN_STR_RES_LIST[] = new int[] {
            R.string.slib_ca_pattern_short_ymde,
            R.string.slib_ca_pattern_short_ymd,
            R.string.slib_ca_pattern_short_ym,
            R.string.slib_ca_pattern_short_mde,
            R.string.slib_ca_pattern_short_md,
            R.string.slib_ca_pattern_long_ymde,
            R.string.slib_ca_pattern_long_ymd,
            R.string.slib_ca_pattern_long_ym,
            R.string.slib_ca_pattern_long_mde,
            R.string.slib_ca_pattern_long_md
    };

    private String mTimeDtPatternLong;
    private String mTimeDtPatternShort;
    /**
     * Starts true and stays true whenever either AM/PM marker is empty.
     */
    private boolean mIs24HourFormat;
    private String mYearPattern;
    private String mClkApmPattern;
    private String mClkAm;
    private String mClkPm;

    /**
     * Strings start as "" so getters do not return null before checkIn; array slots stay null
     * until then.
     */
    private SRes() {
        mItemList = new ArrayList<>();
        mTimeDtPatternLong = "";
        mTimeDtPatternShort = "";
        mIs24HourFormat = true;
        mYearPattern = "";
        mClkApmPattern = "";
        mClkAm = "";
        mClkPm = "";

        mMonthNames = new String[12];
        mShortMonthNames = new String[12];
        mWeekNames = new String[7];
        mShortWeekNames = new String[7];

        mDatePatterns = new String[DATE_PATTERN_TOTAL];
    }

    /**
     * Does nothing when c is null, leaving any earlier patterns in place.
     */
    private void checkInDatePatterns(Context c, String lang, String region) {
        if (c == null) {
            return;
        }
        int patternResList[];
        // A null language or region falls back to the default list instead of failing on equals.
        if (lang != null && region != null) {
            if (lang.equals("en-us")
                    && region.equals("US")) {
                patternResList = US_DATE_PATTERN_STR_RES_LIST;
            } else if (lang.equals("fr-fr")
                    && region.equals("CA")) {
                patternResList = CA_DATE_PATTERN_STR_RES_LIST;
            } else {
                patternResList = DATE_PATTERN_STR_RES_LIST;
            }
        } else {
            patternResList = DATE_PATTERN_STR_RES_LIST;
        }
        for (int i = 0; i < DATE_PATTERN_TOTAL; i++) {
            // A zero id counts as "no pattern" and stores "", avoiding getString(0), which throws
            // Resources.NotFoundException.
            if (patternResList[i] == 0) {
                mDatePatterns[i] = "";
            } else {
                mDatePatterns[i] = c.getString(patternResList[i]);
            }
        }
    }

    /**
     * Lazily creates the single instance that every caller shares.
     */
    public static SRes major() {
        if (sInstance == null) sInstance = new SRes();
        return sInstance;
    }

    public void checkIn(Context c) {
        if (c == null) return;

        // Both values must be non-null here, because they are compared with equals below without a
        // null check.
        String lang = SAppInfo.getLang();
        String region = SAppInfo.getRegion();

        // An item applies when the activity's class is item.cls or a subclass of it, so
        // registering a base class covers all its subclasses. Contexts that are not SActivityBase
        // skip every item, as do views that are missing or not ImageViews.
        for (Item item : mItemList) {
            if (c instanceof SActivityBase) {
                if (c.getClass().equals(item.cls) || item.cls.isAssignableFrom(c.getClass())) {
                    View v = ((SActivityBase) c).findViewById(item.id);
                    if (v instanceof ImageView) {
                        ((ImageView) v).setImageResource(item.res);
                    }
                }
            }
        }

        // Only fr-fr/CA gets its own date-time patterns; every other locale uses the default pair.
        if (lang.equals("fr-fr")
                && region.equals("CA")) {
            mTimeDtPatternLong = c.getString(R.string.slib_ca_dt_pattern_long);
            mTimeDtPatternShort = c.getString(R.string.slib_ca_dt_pattern_short);
        } else {
            mTimeDtPatternLong = c.getString(R.string.slib_dt_pattern_long);
            mTimeDtPatternShort = c.getString(R.string.slib_dt_pattern_short);
        }
        mYearPattern = c.getString(R.string.slib_pattern_yyyy);
        mClkApmPattern = c.getString(R.string.slib_pattern_apm);
        mClkAm = c.getString(R.string.slib_pattern_am);
        // Guards the toUpperCase and isEmpty calls below against a null resource value.
        if (mClkAm == null) {
            mClkAm = "";
        }
        mClkPm = c.getString(R.string.slib_pattern_pm);
        if (mClkPm == null) {
            mClkPm = "";
        }
        // For en-us/US the markers are uppercased, so a resource "am" becomes "AM".
        if (lang.equals("en-us")
                && region.equals("US")) {
            mClkAm = mClkAm.toUpperCase();
            mClkPm = mClkPm.toUpperCase();
        }

        // With an empty marker, 12-hour output could not show AM or PM, so 24-hour is forced
        // whatever the system setting.
        if (mClkAm.isEmpty() || mClkPm.isEmpty()) {
            mIs24HourFormat = true;
        } else {
            mIs24HourFormat = DateFormat.is24HourFormat(c);
        }

        mMonthNames[0] = c.getString(R.string.slib_mmmm1);
        mMonthNames[1] = c.getString(R.string.slib_mmmm2);
        mMonthNames[2] = c.getString(R.string.slib_mmmm3);
        mMonthNames[3] = c.getString(R.string.slib_mmmm4);
        mMonthNames[4] = c.getString(R.string.slib_mmmm5);
        mMonthNames[5] = c.getString(R.string.slib_mmmm6);
        mMonthNames[6] = c.getString(R.string.slib_mmmm7);
        mMonthNames[7] = c.getString(R.string.slib_mmmm8);
        mMonthNames[8] = c.getString(R.string.slib_mmmm9);
        mMonthNames[9] = c.getString(R.string.slib_mmmm10);
        mMonthNames[10] = c.getString(R.string.slib_mmmm11);
        mMonthNames[11] = c.getString(R.string.slib_mmmm12);

        mShortMonthNames[0] = c.getString(R.string.slib_m1);
        mShortMonthNames[1] = c.getString(R.string.slib_m2);
        mShortMonthNames[2] = c.getString(R.string.slib_m3);
        mShortMonthNames[3] = c.getString(R.string.slib_m4);
        mShortMonthNames[4] = c.getString(R.string.slib_m5);
        mShortMonthNames[5] = c.getString(R.string.slib_m6);
        mShortMonthNames[6] = c.getString(R.string.slib_m7);
        mShortMonthNames[7] = c.getString(R.string.slib_m8);
        mShortMonthNames[8] = c.getString(R.string.slib_m9);
        mShortMonthNames[9] = c.getString(R.string.slib_m10);
        mShortMonthNames[10] = c.getString(R.string.slib_m11);
        mShortMonthNames[11] = c.getString(R.string.slib_m12);

        mWeekNames[0] = c.getString(R.string.slib_ww0);
        mWeekNames[1] = c.getString(R.string.slib_ww1);
        mWeekNames[2] = c.getString(R.string.slib_ww2);
        mWeekNames[3] = c.getString(R.string.slib_ww3);
        mWeekNames[4] = c.getString(R.string.slib_ww4);
        mWeekNames[5] = c.getString(R.string.slib_ww5);
        mWeekNames[6] = c.getString(R.string.slib_ww6);

        mShortWeekNames[0] = c.getString(R.string.slib_w0);
        mShortWeekNames[1] = c.getString(R.string.slib_w1);
        mShortWeekNames[2] = c.getString(R.string.slib_w2);
        mShortWeekNames[3] = c.getString(R.string.slib_w3);
        mShortWeekNames[4] = c.getString(R.string.slib_w4);
        mShortWeekNames[5] = c.getString(R.string.slib_w5);
        mShortWeekNames[6] = c.getString(R.string.slib_w6);

        // Runs last, with the same language and region already read above.
        checkInDatePatterns(c, lang, region);
    }

    /**
     * month is 1-based; anything outside 1..12 returns "". For example, monthName(1, true) returns
     * mShortMonthNames[0].
     */
    public String monthName(int month, boolean isShort) {
        if (month < 1 || month > 12) {
            return "";
        }
        if (isShort) {
            return mShortMonthNames[month - 1];
        } else {
            return mMonthNames[month - 1];
        }
    }

    /**
     * weekday is 0-based; anything outside 0..6 returns "".
     */
    public String weekName(int weekday, boolean isShort) {
        if (weekday < 0 || weekday > 6) {
            return "";
        }
        if (isShort) {
            return mShortWeekNames[weekday];
        } else {
            return mWeekNames[weekday];
        }
    }

    /**
     * Which short and long pair this returns was fixed by region at the last checkIn.
     */
    public String dtPattern(boolean isShort) {
        if (isShort) {
            return mTimeDtPatternShort;
        } else {
            return mTimeDtPatternLong;
        }
    }

    public boolean is24HourFormat() {
        return mIs24HourFormat;
    }

    public String clock12Pattern() {
        return mClkApmPattern;
    }

    /**
     * Returns "" when the marker resource was empty; is24HourFormat() is then true.
     */
    public String clock12AmPm(boolean isAm) {
        if (isAm) {
            return mClkAm;
        } else {
            return mClkPm;
        }
    }

    public String yearPattern() {
        return mYearPattern;
    }

    /**
     * Trace: isShort=true, hasMonth=true, hasYear=false, hasWeekday=true gives
     * DATE_PATTERN_SHORT_MDE (3). When hasMonth is false, the YM pattern is chosen whatever
     * hasYear and hasWeekday say.
     */
    public String datePattern(boolean isShort, boolean hasYear, boolean fullYear, boolean hasMonth, boolean hasWeekday) {
        int patternIndex = isShort?
                (hasMonth? (hasYear? (hasWeekday? DATE_PATTERN_SHORT_YMDE : DATE_PATTERN_SHORT_YMD) : (hasWeekday? DATE_PATTERN_SHORT_MDE : DATE_PATTERN_SHORT_MD)) : DATE_PATTERN_SHORT_YM)
                : (hasMonth? (hasYear? (hasWeekday? DATE_PATTERN_LONG_YMDE : DATE_PATTERN_LONG_YMD) : (hasWeekday? DATE_PATTERN_LONG_MDE : DATE_PATTERN_LONG_MD)) : DATE_PATTERN_LONG_YM);
        String pattern = mDatePatterns[patternIndex];

        // fullYear matters only when hasYear is set. Every "yyyy" becomes "yy"; a pattern without
        // "yyyy" comes back unchanged.
        if (hasYear && !fullYear) {
            return pattern.replace("yyyy", "yy");
        }

        return pattern;
    }

    /**
     * Only appends; nothing removes or deduplicates entries, and the image is applied at the next
     * checkIn.
     */
    public void register(Class<?> cls, int id, int res) {
        Item item = new Item(cls, id, res);
        mItemList.add(item);
    }

    /**
     * Sets one back-button image for sixteen activity classes, each with its own view id. The
     * three *Base classes cover their subclasses through the isAssignableFrom check in checkIn.
     */
    public void regImgBack(int res) {
        register(SAccInfoActivity.class,            com.velsadex.slib.R.id.slib_aia_sib_back, res);
        register(SAuthorsWorksActivity.class,       com.velsadex.slib.R.id.slib_awa_sib_back, res);
        register(SCancellationActivity.class,       com.velsadex.slib.R.id.slib_canc_sib_back, res);
        register(SFindLocalPwdActivity.class,       com.velsadex.slib.R.id.slib_flpw_sib_back, res);
        register(SFindPasswordActivity.class,       com.velsadex.slib.R.id.slib_fpwd_sib_back, res);
        register(SGalleryActivity.class,            com.velsadex.slib.R.id.slib_aga_stb_ans_back, res);
        register(SLoginActivity.class,              com.velsadex.slib.R.id.slib_login_sib_back, res);
        register(SModifyEmailActivity.class,        com.velsadex.slib.R.id.slib_meml_sib_back, res);
        register(SModifyPhoneActivity.class,        com.velsadex.slib.R.id.slib_mpho_sib_back, res);
        register(SRegisterActivity.class,           com.velsadex.slib.R.id.slib_reg_sib_back, res);
        register(SSearchActivityBase.class,         com.velsadex.slib.R.id.slib_sra_sib_back, res);
        register(SSecurityCenterActivity.class,     com.velsadex.slib.R.id.slib_secc_sib_back, res);
        register(SShareActivityBase.class,          com.velsadex.slib.R.id.slib_sha_sib_back, res);
        register(SSyncActivityBase.class,           com.velsadex.slib.R.id.slib_syna_sib_back, res);
        register(STermsOfUseActivity.class,         com.velsadex.slib.R.id.slib_tua_sib_back, res);
        register(STextInputActivity.class,          com.velsadex.slib.R.id.slib_tia_sib_back, res);
    }

    /**
     * An immutable record of the activity class to match, the view id to look up, and the image
     * resource to set.
     */
    public static class Item {
        public final Class<?> cls;
        public final int id;
        public final int res;

        public Item(Class<?> cls, int id, int res) {
            this.cls = cls;
            this.id = id;
            this.res = res;
        }
    }

    private static void log(String msg) {
    }
}
