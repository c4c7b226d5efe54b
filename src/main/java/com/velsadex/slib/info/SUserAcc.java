package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The signed-in user as the server describes it (decoded by Gson from the account answers) and as
 * it is kept on the device: one record in SharedPreferences, which load() reads and save() writes.
 * An id of 0 or below is "nobody signed in". The storage is opened by open(Context) and named by
 * setNamespace(pkg); before open() load() finds nothing and save() keeps nothing.
 */
public class SUserAcc {
    private static final String TAG = "SUserAcc";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    private static final String PREFS_NAME = "slib_user";

    private static SharedPreferences sPrefs;
    private static String sNamespace = "";
    /**
     * Shown for an empty avatar, as the loading placeholder and when loading fails; setDefAvatar
     * replaces it.
     */
    private static int sDefAvatarRes = R.drawable.img_login_head;
    /** Counts the writes, so a loaded copy can tell that the stored record changed since. */
    private static int sWrites = 0;

    public long id;
    public String token = "";
    public String email = "";
    public String uname = "";
    public String avatar = "";
    public int gender;
    /** yyyymmdd, 0 when unset. */
    public int birthday;
    public String signature = "";

    /** Third-party sign-in: type "gg" (Google) or "wx" (WeChat), "" for an email account. */
    public String type = "";
    public String siid = "";
    public String sitoken = "";
    public String siname = "";
    public String siavatar = "";
    public int sigender;

    /** "temp", "vip" or "" (never a member). */
    public String viptype = "";
    /** Epoch second at which the membership ends, 0 when there never was one. */
    public int vipexpire;
    public boolean donor;

    /** The app's params as the server holds them (JSON, see SAccParams). */
    public String params = "";
    public String ext;
    public int timestamp;

    /** sWrites when this copy was loaded. */
    protected transient int loadedAt = -1;

    public SUserAcc() {
    }

    public static void open(Context context) {
        if (context == null) return;
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Counts as a write, so copies loaded before open() see themselves as out of date.
        sWrites++;
    }

    public static void setNamespace(String pkg) {
        String ns = pkg == null ? "" : pkg;
        // Only a real change counts, so setting the same namespace again leaves loaded copies
        // current.
        if (!ns.equals(sNamespace)) {
            sNamespace = ns;
            sWrites++;
        }
    }

    protected static int writes() {
        return sWrites;
    }

    private static String key() {
        // Each namespace has its own record, e.g. "user." followed by the package; the empty
        // namespace uses "user.".
        return "user." + sNamespace;
    }

    public static void setDefAvatar(int drawableRes) {
        sDefAvatarRes = drawableRes;
    }

    //==============================================================================================
    // storage
    //==============================================================================================

    public void load() {
        SUserAcc stored = null;
        String json = sPrefs == null ? "" : sPrefs.getString(key(), "");
        // A missing, empty or undecodable record loads as the empty user, id 0.
        if (json != null && !json.isEmpty()) {
            try {
                // Gson builds through the no-arg constructor, so fields absent from the JSON keep
                // their "" defaults.
                stored = new Gson().fromJson(json, SUserAcc.class);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
        copyFrom(stored == null ? new SUserAcc() : stored);
        // Set after copying; compared with writes() it tells whether the stored record changed
        // since.
        loadedAt = sWrites;
    }

    public void save() {
        write(this);
    }

    /**
     * Saves what an info answer carries (profile, membership, params, id and token) over the
     * stored user, keeping the stored third-party sign-in fields. Nothing is written when the
     * stored user is another one or nobody, e.g. after a logout while the answer was on its way.
     */
    public void saveInfo() {
        SUserAcc stored = new SUserAcc();
        // Reads the store afresh, since this copy may hold the answer's fields rather than what is
        // stored.
        stored.load();
        if (stored.isEmpty() || stored.id != id) return;

        SUserAcc merged = new SUserAcc();
        merged.copyFrom(this);
        merged.type = stored.type;
        merged.siid = stored.siid;
        merged.sitoken = stored.sitoken;
        merged.siname = stored.siname;
        merged.siavatar = stored.siavatar;
        merged.sigender = stored.sigender;
        write(merged);
    }

    /**
     * Empties this copy only; save() afterwards empties the stored user too.
     */
    public void clear() {
        copyFrom(new SUserAcc());
    }

    private static void write(SUserAcc ui) {
        if (sPrefs != null) sPrefs.edit().putString(key(), new Gson().toJson(ui, SUserAcc.class)).apply();
        // Counts even when nothing was kept before open(), so loaded copies still see a change.
        sWrites++;
    }

    /**
     * Lists every stored field; a field added to the class and not here is dropped by load(),
     * clear() and saveInfo().
     */
    private void copyFrom(SUserAcc o) {
        id = o.id;
        token = o.token;
        email = o.email;
        uname = o.uname;
        avatar = o.avatar;
        gender = o.gender;
        birthday = o.birthday;
        signature = o.signature;
        type = o.type;
        siid = o.siid;
        sitoken = o.sitoken;
        siname = o.siname;
        siavatar = o.siavatar;
        sigender = o.sigender;
        viptype = o.viptype;
        vipexpire = o.vipexpire;
        donor = o.donor;
        params = o.params;
        ext = o.ext;
        timestamp = o.timestamp;
    }

    //==============================================================================================
    // profile
    //==============================================================================================

    public boolean isEmpty() {
        return id <= 0;
    }

    public String getUname() {
        return uname == null ? "" : uname;
    }

    public void showAvatarImage(ImageView iv) {
        if (iv == null) return;
        if (avatar == null || avatar.isEmpty()) {
            iv.setImageResource(sDefAvatarRes);
            return;
        }
        try {
            Glide.with(iv.getContext()).load(avatar).placeholder(sDefAvatarRes).error(sDefAvatarRes).into(iv);
        } catch (Exception e) {
            log("Glide Exception: " + e.getMessage());
            iv.setImageResource(sDefAvatarRes);
        }
    }

    /** "yyyy-MM-dd", "" when unset. */
    public String getBirthday() {
        if (birthday <= 0) return "";
        // 19990307 gives "1999-03-07".
        return String.format(Locale.US, "%04d-%02d-%02d", birthday / 10000, birthday / 100 % 100, birthday % 100);
    }

    /** The month counts from 1. */
    public void setBirthday(int y, int m, int d) {
        // 1999, 3, 7 gives 19990307.
        birthday = y * 10000 + m * 100 + d;
    }

    public String getGender(Context context) {
        switch (gender) {
            case 1:
                return context.getString(R.string.slib_male);
            case 2:
                return context.getString(R.string.slib_female);
            default:
                return context.getString(R.string.slib_not_set);
        }
    }

    private boolean isSi() {
        // Only "gg" and "wx" count as third-party; any other type uses the account's own fields.
        return "gg".equals(type) || "wx".equals(type);
    }

    public boolean isSiAvatar() {
        return isSi() && siavatar != null && !siavatar.isEmpty();
    }

    public boolean isSiUname() {
        return isSi() && siname != null && !siname.isEmpty();
    }

    public boolean isSiGender() {
        return isSi() && sigender > 0;
    }

    //==============================================================================================
    // membership
    //==============================================================================================

    public String getVipType() {
        return viptype;
    }

    public boolean vipExpired() {
        // Also expired when vipexpire is 0 or equals the current second.
        return vipexpire <= SDateTime.getEpochTime();
    }

    public boolean vipNotMemberYet() {
        return vipexpire <= 0;
    }

    /** Whole days left, a started day counting as one; 0 when expired. */
    public int vipDays() {
        // left = DAY_SECOND + 1 gives 2 days, left = DAY_SECOND gives 1.
        int left = vipexpire - SDateTime.getEpochTime();
        if (left <= 0) return 0;
        return (left + SDateTime.DAY_SECOND - 1) / SDateTime.DAY_SECOND;
    }

    public boolean isVip() {
        // Needs both a type and a future expiry; an expiry alone is not enough.
        return viptype != null && !viptype.isEmpty() && !vipExpired();
    }

    public boolean isDonor() {
        return donor;
    }

    public String vipName(Context context) {
        // A donor gets the donor name whatever the membership type.
        if (isDonor()) return context.getString(R.string.slib_amb_donor);
        if ("temp".equals(viptype)) return context.getString(R.string.slib_pay_temp_member);
        return context.getString(R.string.slib_membership);
    }

    public String getVipValidityPeriodStr(Context context) {
        if (vipNotMemberYet()) return context.getString(R.string.slib_amb_not_member);
        if (vipExpired()) return context.getString(R.string.slib_amb_member_expired);
        // vipexpire is in seconds and Date takes milliseconds; 1000L keeps the product in long so
        // it cannot overflow int.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(vipexpire * 1000L));
        // Every "X" in the string is replaced by the date.
        return context.getString(R.string.slib_vip_valid_until).replace("X", date);
    }
}
