/*
 * Static lookups about the running app and device: application meta-data values, package version
 * and label, a language tag and numeric id from the default locale, the region, a short brand id,
 * and server addresses. getMetaData and getMetaNumber turn every failure into an empty string or
 * 0, and many other methods build on them, so a missing key gives a default instead of an error.
 * The CHANNEL and GROUP_ID values pick the platform code, subdomain, host and contact address.
 * Storage permission is cached in a static flag that updateStoragePermission refreshes.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import com.velsadex.slib.account.AccountTextBuilder;
import com.velsadex.slib.activity.ActivityLogTextFormat;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.db.DbStringUtil;

import java.util.Locale;

public class SAppInfo {
    private static final boolean DEBUG = false;
    private static void log(String s) {
        if (DEBUG) Log.i("SAppInfo", "[SAppInfo] " + s);
    }

    /**
     * Stays false until updateStoragePermission runs with a non-null activity;
     * hasStoragePermission only returns this cached value.
     */
    private static boolean sHasStoragePermission;
    public static final int LANG_ID_RUSSIAN = 6;

    /**
     * Missing CHANNEL meta-data reads as an empty string and falls to the default "*". For the
     * global channel the brand id decides: "vv" gives "V", while "hw" or "unknown" give "O".
     */
    public static String getPlatform(Context context) {
        String platform;
        String channel = getMetaData(context, "CHANNEL");
        switch(channel) {
            case "Huawei":
                platform = "H";
                break;
            case "Global":
                String brand = SAppInfo.getBrandId();
                if (brand.equals("xm"))
                    platform = "M";
                else if (brand.equals("vv"))
                    platform = "V";
                else
                    platform = "O";
                break;
            case "Play":
                platform = "P";
                break;
            default:
                platform = "*";
                break;
        }
        return platform;
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    /**
     * A slib.server system property overrides everything and gets "api/" appended. Otherwise sub
     * gives the subdomain and GROUP_ID picks the host. Groups 2 and 3 have their own hosts; 1, any
     * other value, or 0 for a missing key keep the first host. For example, the Play channel with
     * group 3 gives the usc subdomain on the third host.
     */
    public static String getApiUrlPrefix(Context context) {
        String server = System.getProperty("slib.server");
        if (server != null) return server + "api/";
        String url;
        String sub = sub(context);
        url = DbStringUtil.concatenate("https://", sub, ".site-one.example/api/");
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        switch (groupId) {
            case 2:
                url = DbStringUtil.concatenate("https://", sub, ".site-two.example/api/");
                break;
            case 3:
                url = DbStringUtil.concatenate("https://", sub, ".site-three.example/api/");
                break;
        }
        return url;
    }

    /**
     * Returns an empty prefix when res already starts with "http"; a null res skips that check.
     * Unlike getApiUrlPrefix, neither the override nor the built URL gets "api/".
     */
    public static String getResUrl(Context context, String res) {
        if ((res != null) && (res.indexOf("http") == 0)) return "";

        String server = System.getProperty("slib.server");
        if (server != null) return server;
        String url;
        String sub = sub(context);
        url = DbStringUtil.concatenate("https://", sub, ".site-one.example/");
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        switch (groupId) {
            case 2:
                url = DbStringUtil.concatenate("https://", sub, ".site-two.example/");
                break;
            case 3:
                url = DbStringUtil.concatenate("https://", sub, ".site-three.example/");
                break;
        }
        return url;
    }

    /**
     * Maps Locale.toString, such as "zh_TW" or "fil_PH", to a lowercase tag by its first two
     * characters, with Chinese split further by its first five. Anything unmatched is logged and
     * becomes "en-us". For example, "zh_SG" gives "en-us", while "id_ID" reaches the default
     * branch and gives "in-id".
     */
    public static String getLang() {
        String langTag;
        String lang = Locale.getDefault().toString();
        // Strings shorter than two characters, including an empty one, would make substring(0, 2)
        // throw, so they return the default here.
        if (lang.length() < 2) return "en-us";
        switch (lang.substring(0, 2)) {
            case "zh":
                switch (lang.length() >= 5 ? lang.substring(0, 5) : lang) {
                    case "zh_CN":
                        langTag = "zh-cn";
                        break;
                    case "zh_HK":
                    case "zh_TW":
                        langTag = "zh-tw";
                        break;
                    default:
                        switch (lang) {
                            case "zh_CN_#Hans":
                                langTag = "zh-cn";
                                break;
                            case "zh_HK_#Hant":
                            case "zh_TW_#Hant":
                                langTag = "zh-tw";
                                break;
                            default:
                                Log.i("SAppInfo", "[SYS] UNKNOWN LANGUAGE! " + lang);
                                langTag = "en-us";
                                break;
                        }
                        break;
                }
                break;
            case "de":
                langTag = "de-de";
                break;
            case "es":
                langTag = "es-es";
                break;
            case "fr":
                langTag = "fr-fr";
                break;
            case "in":
                langTag = "in-id";
                break;
            case "it":
                langTag = "it-it";
                break;
            case "ja":
                langTag = "ja-jp";
                break;
            case "ko":
                langTag = "ko-kr";
                break;
            case "nl":
                langTag = "nl-nl";
                break;
            case "pt":
                langTag = "pt-pt";
                break;
            case "ru":
                langTag = "ru-ru";
                break;
            case "ar":
                langTag = "ar";
                break;
            case "th":
                langTag = "th-th";
                break;
            case "ms":
                langTag = "ms-my";
                break;
            case "tl":
                langTag = "tl-ph";
                break;
            case "en":
                langTag = "en-us";
                break;
            default:
                // Three-letter "fil" locales land here because their first two characters, "fi",
                // match no case.
                if (lang.startsWith("fil"))
                    langTag = "tl-ph";
                else {
                    switch(lang.length() >= 5 ? lang.substring(0, 5) : lang) {
                        case "id_ID":
                            langTag = "in-id";
                            break;
                        case "fil_P":
                            langTag = "tl-ph";
                            break;
                        default:
                            Log.i("SAppInfo", "[SYS] UNKNOWN LANGUAGE! " + lang);
                            langTag = "en-us";
                            break;
                    }
                }
                break;
        }
        return langTag;
    }

    /**
     * Null means the current locale, taken from getLang. Each tag getLang can return has its own
     * id from 0 to 16; "en-us" and any other string give 0.
     */
    public static int getLangId(String lang) {
        int langId;
        if (lang == null) lang = getLang();
        switch (lang) {
            case "zh-cn":
                langId = 1;
                break;

            case "zh-tw":
                langId = 2;
                break;

            case "ja-jp":
                langId = 3;
                break;

            case "in-id":
                langId = 4;
                break;

            case "pt-pt":
                langId = 5;
                break;

            case "ru-ru":
                langId = LANG_ID_RUSSIAN;
                break;

            case "ar":
                langId = 7;
                break;
            case "de-de":
                langId = 8;
                break;
            case "fr-fr":
                langId = 9;
                break;

            case "es-es":
                langId = 10;
                break;

            case "ko-kr":
                langId = 11;
                break;

            case "th-th":
                langId = 12;
                break;

            case "ms-my":
                langId = 13;
                break;

            case "tl-ph":
                langId = 14;
                break;

            case "nl-nl":
                langId = 15;
                break;

            case "it-it":
                langId = 16;
                break;

            case "en-us":
            default:
                langId = 0;
                break;
        }
        return langId;
    }

    public static int getLangId() {
        return getLangId(null);
    }

    public static boolean hasStoragePermission() {
        return sHasStoragePermission;
    }

    public static void updateStoragePermission(SActivityBase activity) {
        if (activity == null) return;
        sHasStoragePermission = SPermissions.hasStoragePermission(activity);
    }

    /**
     * Takes the first locale of the adjusted default list, cuts its country to two characters and
     * uppercases it; with no locale the result is an empty string.
     */
    public static String getRegion() {
        String region = "";
        Locale locale = LocaleListCompat.getAdjustedDefault().get(0);
        if (locale == null) return "";
        region = locale.getCountry();
        log(AccountTextBuilder.concat("Region is ", region));
        if (region.length() > 2) region = region.substring(0, 2);
        region = region.toUpperCase();
        return region;
    }

    /**
     * Compares Build.BRAND against five names, ignoring case; null, empty or any other brand gives
     * "unknown".
     */
    public static String getBrandId() {
        String brand = Build.BRAND;
        if ((brand == null) || brand.isEmpty()) return "unknown";
        if (brand.equalsIgnoreCase("HUAWEI")) return "hw";
        else if (brand.equalsIgnoreCase("XIAOMI")) return "xm";
        else if (brand.equalsIgnoreCase("VIVO")) return "vv";
        else if (brand.equalsIgnoreCase("OPPO")) return "op";
        else if (brand.equalsIgnoreCase("ONEPLUS")) return "1+";
        return "unknown";
    }

    /**
     * A missing key reads as 0, so missing and non-positive values both become group 1 before
     * formatting.
     */
    public static String getGroupId(Context context) {
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        if (groupId <= 0) groupId = 1;
        return ActivityLogTextFormat.format("", groupId);
    }

    /**
     * Subdomain for server URLs: "usc" on the Play channel, "www" for any other or missing
     * channel.
     */
    private static String sub(Context context) {
        String channel = getChannel(context);
        return channel.equals("Play") ? "usc" : "www";
    }

    /**
     * From Android P on, the long version code is cast to int; without package info the result is
     * 0.
     */
    public static int getBuildNumber(Context context) {
        PackageInfo packageInfo = getPkgInfo(context);
        if (packageInfo == null) return 0;
        if (SBuild.isPie()) {
            return (int)packageInfo.getLongVersionCode();
        } else {
            return packageInfo.versionCode;
        }
    }

    public static String getVer(Context context) {
        PackageInfo packageInfo = getPkgInfo(context);
        if (packageInfo == null) return "";
        return packageInfo.versionName;
    }

    /**
     * Returns the package manager's label for this app, or an empty string if the package is not
     * found.
     */
    public static String getName(Context context) {
        String name = "";
        try {
            PackageManager packageManager;
            ApplicationInfo applicationInfo;
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            name = (String)packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return name;
    }

    public static String getShortName(Context context) {
        return getMetaData(context, "slightfun.SHORT");
    }

    /**
     * True unless the meta-data is exactly "alias", so a missing key counts as the major name.
     */
    public static boolean isMajorName(Context context) {
        String n = getMetaData(context, "slightfun.NAME_MAJOR_OR_ALIAS");
        return !n.equals("alias");
    }

    public static String getPackageName(Context context) {
        if (context == null) return "";
        return context.getPackageName();
    }

    public static String getSpecialReq(Context context) {
        return getMetaData(context, "slightfun.SPECIAL_REQ");
    }

    public static String getAppIcp(Context context) {
        return getMetaData(context, "slightfun.APPICP");
    }

    /**
     * Uses the same group switch as the URL builders; a missing key reads as 0 and takes the
     * default address.
     */
    public static String getEmail(Context context) {
        String email;
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        switch (groupId) {
            case 2:
                email = "contact@site-two.example";
                break;
            case 3:
                email = "contact@site-three.example";
                break;
            case 1:
            default:
                email = "contact@site-one.example";
                break;
        }
        return email;
    }

    /**
     * The Play channel never disallows payment; elsewhere only the exact value "no" does, so a
     * missing key allows it.
     */
    public static boolean paymentDisallowed(Context context) {
        String channel = getChannel(context);
        if (channel.equals("Play")) {
            return false;
        }
        return getMetaData(context, "slightfun.WXPAY").equals("no");
    }

    /**
     * Returns null when the package manager cannot find this package; getBuildNumber and getVer
     * check for that.
     */
    public static PackageInfo getPkgInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return packageInfo;
    }

    public static String getQcode(Context context) {
        return getMetaData(context, "qanalyse.QCODE");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "slightfun.APP_SECRET");
    }

    /**
     * Uses the ApplicationInfoFlags overload on Android 13 and later, and the int flag before
     * that. Any exception, including a null metaData bundle when the app declares none, returns an
     * empty string. An absent or non-string value does too, since getString then gives null.
     */
    public static String getMetaData(Context context, String key) {
        if ((context == null) || (key == null) || (key.isEmpty())) return "";
        String text;
        ApplicationInfo info;
        try {
            if (SBuild.isTiramisu()) {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)
                );
            } else {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA
                );
            }
            text = info.metaData.getString(key);
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
        if (text == null) return "";
        return text;
    }

    /**
     * Bundle.getInt returns 0 for an absent key or a value of another type, and any exception also
     * gives 0, so callers cannot tell a stored 0 from a missing entry.
     */
    public static int getMetaNumber(Context context, String key) {
        if ((context == null) || (key == null) || (key.isEmpty())) return 0;
        int metaNumber;
        ApplicationInfo info;
        try {
            if (SBuild.isTiramisu()) {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)
                );
            } else {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA
                );
            }
            metaNumber = info.metaData.getInt(key);
        } catch (Exception e) {
            log(e.getMessage());
            return 0;
        }
        return metaNumber;
    }
}
