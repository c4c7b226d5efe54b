/*
 * Persists the library's settings as static values in one private SharedPreferences file, which
 * load() opens with the application context. Each typed getter and setter uses a BASE_CFG
 * constant's name as the key and goes through one shared handle. Getters supply their own
 * defaults, and string getters turn a missing value into "". Most writes use apply(), so a value
 * read right after its setter is already visible while the disk write finishes in the background.
 * Subclasses store their own values through the protected String-key helpers in the same file.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.calendar.STimestamp;

/**
 * Library settings kept in SharedPreferences, all static. load() opens the preferences; before it
 * every getter returns its default and setters do nothing. Each key is the name of a BASE_CFG
 * constant. App settings (a subclass such as the app's Configs) use the protected helpers with
 * keys of their own.
 */
public class SConfigsBase {
    /**
     * Changing this name makes load() open a different, empty file.
     */
    private static final String PREFS_NAME = "slib_configs";

    /**
     * The constant names are the stored keys, so renaming a constant loses its stored value. A
     * subclass key string equal to one of these names would share that entry. The order of the
     * constants does not matter, since only their names are used.
     */
    public enum BASE_CFG {
        LAST_QUERY_STAT_TIME,
        LAST_USED_DEPOCH,
        USED_DAYS,
        INITIATE_TIME,
        LAST_KNOWN_VERSION,
        UPGRADE_FROM_VERSION,
        PASSWORD_PROTECTION,
        PASSWORD,
        PASSWORD_VIBRATION,
        ADS_PERMISSIONS_ASKED,
        RECOMMENDED_ADS,
        LAST_SHOW_SPLASH_TIME,
        GUIDE_STEP_ID,
        SYNC_OPTION,
        BACKUP_RESTORE_CHECK_TIMESTAMP,
        AUTH_WORK_CHECK_TIMESTAMP,
        FAQ_CHECK_TIMESTAMP,
        LAST_BACKUP_CODE,
        SERVER_FLAGS,
        MEM_DLG_SHOW_TIMESTAMP,
        ACT_AD_SHOW_TIMESTAMP,
        ACT_AD_INTERVAL,
        OPEN_AD_INTERVAL,
        OPEN_AD_SHOW_TIMESTAMP,
        LAST_SHOW_AD_TIME,
        DISCOVERY_LAST_TIMESTAMP,
        ACCOUNT_LOGIN_TIMESTAMP,
        ALREADY_SCORED,
        NOTIFY_ITEMS
    }

    /**
     * Stays null until load() receives a non-null context; every accessor checks it before use.
     */
    private static SharedPreferences sPrefs;

    public static void load(Context context) {
        // A null context leaves any earlier handle in place.
        if (context == null) return;
        // The application context is used so that the static field does not hold on to an
        // activity. Calling load() again just replaces the handle with one for the same file.
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //==============================================================================================
    // access by key
    //==============================================================================================

    protected static int getInt(String key, int defVal) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type.
        // For example, reading with getInt a key that was written as a long fails instead of
        // returning the default.
        return sPrefs == null ? defVal : sPrefs.getInt(key, defVal);
    }

    protected static void putInt(String key, int val) {
        // apply() updates the in-memory copy at once and writes to disk asynchronously, without
        // reporting a failure.
        if (sPrefs != null) sPrefs.edit().putInt(key, val).apply();
    }

    protected static boolean getBoolean(String key, boolean defVal) {
        return sPrefs == null ? defVal : sPrefs.getBoolean(key, defVal);
    }

    protected static void putBoolean(String key, boolean val) {
        if (sPrefs != null) sPrefs.edit().putBoolean(key, val).apply();
    }

    private static int getInt(BASE_CFG cfg, int defVal) {
        // cfg.toString() is the constant's name, for example "USED_DAYS", so base values and
        // subclass values live side by side in one file.
        return getInt(cfg.toString(), defVal);
    }

    private static void putInt(BASE_CFG cfg, int val) {
        // Int writes for BASE_CFG keys go through ConfigPrefs with a fresh editor rather than
        // through putInt(String, int); the handle is still checked for null first.
        if (sPrefs != null) ConfigPrefs.putConfigInt(cfg, sPrefs.edit(), val);
    }

    private static long getLong(BASE_CFG cfg, long defVal) {
        // Long values have no String-key helper, so only BASE_CFG settings can be stored as long.
        return sPrefs == null ? defVal : sPrefs.getLong(cfg.toString(), defVal);
    }

    private static void putLong(BASE_CFG cfg, long val) {
        if (sPrefs != null) sPrefs.edit().putLong(cfg.toString(), val).apply();
    }

    private static boolean getBoolean(BASE_CFG cfg, boolean defVal) {
        return getBoolean(cfg.toString(), defVal);
    }

    private static void putBoolean(BASE_CFG cfg, boolean val) {
        putBoolean(cfg.toString(), val);
    }

    private static String getString(BASE_CFG cfg) {
        // Both the unset case and the case before load() end as "", so callers never receive null.
        String val = sPrefs == null ? null : sPrefs.getString(cfg.toString(), "");
        return val == null ? "" : val;
    }

    private static void putString(BASE_CFG cfg, String val) {
        // A null value is stored as "", so setting null and never setting the value read back the
        // same.
        if (sPrefs != null) sPrefs.edit().putString(cfg.toString(), val == null ? "" : val).apply();
    }

    //==============================================================================================
    // usage
    //==============================================================================================

    public static long getLastQueryStatTime() {
        return getLong(BASE_CFG.LAST_QUERY_STAT_TIME, 0);
    }

    public static void setLastQueryStatTime(long epoch) {
        putLong(BASE_CFG.LAST_QUERY_STAT_TIME, epoch);
    }

    public static int getLastUsedDepoch() {
        // Unlike the other day and count settings, the default here comes from
        // STimestamp.depNull() rather than 0.
        return getInt(BASE_CFG.LAST_USED_DEPOCH, STimestamp.depNull());
    }

    public static void setLastUsedDepoch(int depoch) {
        putInt(BASE_CFG.LAST_USED_DEPOCH, depoch);
    }

    public static int getUsedDays() {
        // The count starts at 0 when unset and is stored as whatever the caller passes; nothing
        // here increments it.
        return getInt(BASE_CFG.USED_DAYS, 0);
    }

    public static void setUsedDays(int days) {
        putInt(BASE_CFG.USED_DAYS, days);
    }

    /**
     * The first launch time in epoch seconds, STimestamp.NULL() until it is set.
     */
    public static long getInitiateTime() {
        return getLong(BASE_CFG.INITIATE_TIME, STimestamp.NULL());
    }

    public static void setInitiateTime(long epoch) {
        putLong(BASE_CFG.INITIATE_TIME, epoch);
    }

    public static int getLastKnownVersion() {
        return getInt(BASE_CFG.LAST_KNOWN_VERSION, 0);
    }

    public static void setLastKnownVersion(int ver) {
        putInt(BASE_CFG.LAST_KNOWN_VERSION, ver);
    }

    public static void setUpgradeFromVersion(int ver) {
        putInt(BASE_CFG.UPGRADE_FROM_VERSION, ver);
    }

    public static int getGuideStepId() {
        return getInt(BASE_CFG.GUIDE_STEP_ID, 0);
    }

    public static void setGuideStepId(int stepId) {
        putInt(BASE_CFG.GUIDE_STEP_ID, stepId);
    }

    public static int getSyncOption() {
        // Unlike most int settings, the sync option defaults to 1 when unset.
        return getInt(BASE_CFG.SYNC_OPTION, 1);
    }

    public static void setSyncOption(int option) { putInt(BASE_CFG.SYNC_OPTION, option); }

    public static boolean isAlreadyScored() {
        return getBoolean(BASE_CFG.ALREADY_SCORED, false);
    }

    public static void setAlreadyScored(boolean scored) {
        putBoolean(BASE_CFG.ALREADY_SCORED, scored);
    }

    //==============================================================================================
    // password
    //==============================================================================================

    public static boolean needPasswordProtection() {
        // Protection defaults to off. It is stored apart from the password, so it can be on while
        // getPassword() returns "".
        return getBoolean(BASE_CFG.PASSWORD_PROTECTION, false);
    }

    public static void setPasswordProtection(boolean on) {
        putBoolean(BASE_CFG.PASSWORD_PROTECTION, on);
    }

    /**
     * Never null; "" means no password.
     */
    public static String getPassword() {
        return getString(BASE_CFG.PASSWORD);
    }

    public static void setPassword(String password) {
        putString(BASE_CFG.PASSWORD, password);
    }

    public static boolean isPasswordVibrationOn() {
        // Vibration defaults to on until it is explicitly set off.
        return getBoolean(BASE_CFG.PASSWORD_VIBRATION, true);
    }

    public static void setPasswordVibrationOn(boolean on) {
        putBoolean(BASE_CFG.PASSWORD_VIBRATION, on);
    }

    //==============================================================================================
    // red dots, backup
    //==============================================================================================

    public static long getBackupRestoreCheckTimestamp() {
        // The check timestamps default to 0, so every one of them reads as never checked until it
        // is set.
        return getLong(BASE_CFG.BACKUP_RESTORE_CHECK_TIMESTAMP, 0);
    }

    public static void setBackupRestoreCheckTimestamp(long epoch) {
        putLong(BASE_CFG.BACKUP_RESTORE_CHECK_TIMESTAMP, epoch);
    }

    public static long getAuthWorkCheckTimestamp() {
        return getLong(BASE_CFG.AUTH_WORK_CHECK_TIMESTAMP, 0);
    }

    public static void setAuthWorkCheckTimestamp(long epoch) {
        putLong(BASE_CFG.AUTH_WORK_CHECK_TIMESTAMP, epoch);
    }

    public static long getFaqCheckTimestamp() {
        return getLong(BASE_CFG.FAQ_CHECK_TIMESTAMP, 0);
    }

    public static void setFaqCheckTimestamp(long epoch) {
        putLong(BASE_CFG.FAQ_CHECK_TIMESTAMP, epoch);
    }

    /**
     * Never null.
     */
    public static String getLastBackupCode() {
        return getString(BASE_CFG.LAST_BACKUP_CODE);
    }

    //==============================================================================================
    // ads
    //==============================================================================================

    public static boolean isAdsPermissionsAsked() {
        return getBoolean(BASE_CFG.ADS_PERMISSIONS_ASKED, false);
    }

    public static void setAdsPermissionsAsked(boolean asked) {
        putBoolean(BASE_CFG.ADS_PERMISSIONS_ASKED, asked);
    }

    public static boolean isRecommendedAdsOn() {
        // Recommended ads default to on.
        return getBoolean(BASE_CFG.RECOMMENDED_ADS, true);
    }

    public static void setRecommendedAdsOn(boolean on) {
        putBoolean(BASE_CFG.RECOMMENDED_ADS, on);
    }

    public static void setLastShowSplashTime(long epoch) {
        putLong(BASE_CFG.LAST_SHOW_SPLASH_TIME, epoch);
    }

    public static void setLastShowAdTime(long epoch) {
        putLong(BASE_CFG.LAST_SHOW_AD_TIME, epoch);
    }

    /**
     * Server-driven; never null, "" when the server sent none.
     */
    public static String getServerFlags() {
        return getString(BASE_CFG.SERVER_FLAGS);
    }

    public static long getMemDlgShowTimestamp() {
        // Like the initiate time, this defaults to STimestamp.NULL() rather than 0.
        return getLong(BASE_CFG.MEM_DLG_SHOW_TIMESTAMP, STimestamp.NULL());
    }

    public static long getActAdShowTimestamp() {
        return getLong(BASE_CFG.ACT_AD_SHOW_TIMESTAMP, 0);
    }

    public static void setActAdShowTimestamp(long epoch) {
        putLong(BASE_CFG.ACT_AD_SHOW_TIMESTAMP, epoch);
    }

    /**
     * Server-driven, in seconds; 0 when the server sent none.
     */
    public static int getActAdInterval() {
        return getInt(BASE_CFG.ACT_AD_INTERVAL, 0);
    }

    public static int getOpenAdInterval() {
        // Returns 0 both when the value is unset and before load().
        return getInt(BASE_CFG.OPEN_AD_INTERVAL, 0);
    }

    public static long getOpenAdShowTimestamp() {
        return getLong(BASE_CFG.OPEN_AD_SHOW_TIMESTAMP, 0);
    }

    public static void setOpenAdShowTimestamp(long epoch) {
        putLong(BASE_CFG.OPEN_AD_SHOW_TIMESTAMP, epoch);
    }

    //==============================================================================================
    // content, account, notifications
    //==============================================================================================

    public static int getDiscoveryLastTimestamp() {
        // This timestamp is stored as an int, unlike the long timestamps above, so it cannot hold
        // values beyond Integer.MAX_VALUE.
        return getInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP, 0);
    }

    public static void setDiscoveryLastTimestamp(int timestamp) {
        putInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP, timestamp);
    }

    public static int getAccountLoginTimestamp() {
        // This value is also stored as an int and defaults to 0 when no login time has been saved.
        return getInt(BASE_CFG.ACCOUNT_LOGIN_TIMESTAMP, 0);
    }

    public static void setAccountLoginTimestamp(int timestamp) {
        putInt(BASE_CFG.ACCOUNT_LOGIN_TIMESTAMP, timestamp);
    }

    /**
     * The notification items as JSON (SNotifyController); never null, "" when none are saved.
     */
    public static String getNotifyItems() {
        return getString(BASE_CFG.NOTIFY_ITEMS);
    }

    public static void setNotifyItems(String json) {
        // A null value is saved as "", which getNotifyItems reports the same as no saved items.
        putString(BASE_CFG.NOTIFY_ITEMS, json);
    }
}
