package com.velsadex.slib.account;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;

/**
 * An app's settings that follow its account: a subclass holds them as fields (encoded with Gson),
 * load() reads them from the app's settings and save() writes them back. The base keeps the
 * encoded params in the signed-in user's record, which is what the server last sent or this app
 * last saved.
 */
public abstract class SAccParams {
    private static final String TAG = "SAccParams";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    protected SAccParams() {
    }

    /**
     * The params in json as an object of the subclass; null when they cannot be read.
     */
    protected abstract SAccParams decode(String json);

    /**
     * The base keeps nothing to read back into the fields; subclasses read their settings.
     */
    protected void load() {
    }

    /**
     * Keeps the encoded params in the signed-in user's record.
     */
    protected void save() {
        SUsrAcc ui = SUsrAcc.current();
        if (ui.isEmpty()) return;
        // The whole object, subclass fields included, is encoded with Gson's default rules into
        // the user's record.
        ui.params = encode();
        ui.save();
    }

    private String encode() {
        return new Gson().toJson(this);
    }

    /**
     * Sends the current settings for the signed-in user. load() first, so the fields are what the
     * settings now hold; save() would write the older fields over them.
     */
    public void upload() {
        load();
        String json = encode();
        log("upload " + json);
        SAccApi.getInstance().uploadParams(json);
    }

    /**
     * Applies the params the server holds (delivered at login): they are saved into the app's
     * settings and read back into this object, then the activity is told.
     */
    public void onUpdated(SActivityBase host, String json) {
        log("onUpdated " + json);
        // Empty or undecodable params change nothing, and the host is not told.
        if (json == null || json.isEmpty()) return;
        // params is a separate decoded object. Its save() stores the server values, and this
        // object's load() then reads them into its own fields.
        SAccParams params = decode(json);
        if (params == null) return;
        params.save();
        load();
        if (host != null) host.onAccParamsUpd(json);
    }
}
