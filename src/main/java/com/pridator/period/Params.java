/*
 * Single holder of the period settings: period length, cycle length and whether to send period
 * reminders. Gson decodes it from JSON, and load and save extend the base storage by reading and
 * writing the three fields through Configs. onUpdated makes DataController drop its cached
 * calendar days and rebuild reminders.
 */
package com.pridator.period;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.account.SAccParams;
import com.velsadex.slib.activity.SActivityBase;

class Params extends SAccParams {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    private static Params sInstance;

    int periodDuration;
    int periodCycle;
    boolean needNotifyPeriod;

    private Params() {

    }

    /**
     * Created on the first call and the same instance returned afterwards.
     */
    public static Params current() {
        if (sInstance == null) {
            sInstance = new Params();
        }
        return sInstance;
    }

    @Override
    protected SAccParams decode(String s) {
        // Any parse error is swallowed: the message is logged only when DEBUG is on, and null is
        // returned.
        try {
            Gson gson = new Gson();
            return gson.fromJson(s, Params.class);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void load() {
        // The base load runs first, then the three fields take their values from Configs.
        super.load();
        periodDuration = Configs.getPeriodDuration();
        periodCycle = Configs.getPeriodCycle();
        needNotifyPeriod = Configs.needNotifyPeriod();
    }

    @Override
    protected void save() {
        // The base save runs first, then the three fields are written to Configs.
        super.save();
        Configs.setPeriodDuration(periodDuration);
        Configs.setPeriodCycle(periodCycle);
        Configs.setNotifyPeriod(needNotifyPeriod);
    }

    /**
     * The settings from the server change the cycle and duration, so the calendar's cached days
     * and the reminders are rebuilt, as after the Me page's dialogs.
     */
    @Override
    public void onUpdated(SActivityBase host, String json) {
        super.onUpdated(host, json);
        DataController dc = DataController.major(host);
        dc.clearCalendarRecords();
        dc.makeNotifyItems();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
