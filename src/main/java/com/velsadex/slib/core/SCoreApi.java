package com.velsadex.slib.core;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * The library's own calls to its server: the statistics check-in of each start.
 */
public class SCoreApi {
    private static final String TAG = "SCoreApi";
    private static final boolean DEBUG = false;

    private static SCoreApi sInstance;

    /**
     * Stays null until enable gets a non-empty prefix; statCheckIn then skips the server.
     */
    private SHttpApi mHttpApi;
    /**
     * Set together with mHttpApi, so it is non-null whenever mHttpApi is.
     */
    private Context mContext;

    private SCoreApi() {
    }

    public static SCoreApi getInstance() {
        if (sInstance == null) sInstance = new SCoreApi();
        return sInstance;
    }

    /**
     * The latest call with a server and an activity takes effect (as SAccApi.enable).
     */
    public void enable(String apiUrlPrefix, SActivityBase act) {
        // Incomplete arguments are ignored, and any earlier setup stays in place.
        if (apiUrlPrefix == null || apiUrlPrefix.isEmpty() || act == null) return;
        mHttpApi = new SHttpApi(apiUrlPrefix);
        mContext = act.getApplicationContext();
    }

    /**
     * Reports this start (app, channel, build, language and days of use) to the server. onDone
     * runs on the main thread when the server has answered, whether it accepted the check-in or
     * not, and also when it could not be reached.
     */
    public void statCheckIn(Runnable onDone) {
        if (mHttpApi == null) {
            // Without a server, onDone runs at once on the calling thread instead of being posted.
            if (onDone != null) onDone.run();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(mContext));
        params.put("pkg", mContext.getPackageName());
        params.put("chn", SAppInfo.getChannel(mContext));
        params.put("ver", "" + SAppInfo.getBuildNumber(mContext));
        params.put("lang", SAppInfo.getLang());
        params.put("days", "" + SConfigsBase.getUsedDays());
        // No parse class is given, so the answer is not read; only the end of the call matters.
        mHttpApi.post("stat/checkIn", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("statCheckIn done");
                if (onDone != null) onDone.run();
            }

            @Override
            public void onError(int err, String msg) {
                log("statCheckIn error " + err + " " + msg);
                // Both outcomes run onDone, so the caller's next step never waits on the server's
                // verdict.
                if (onDone != null) onDone.run();
            }
        });
    }

    /**
     * Diagnostic hook run on every resume; this build has no diagnostics, so it only logs.
     */
    public void doTest() {
        log("doTest");
    }

    /**
     * An account answer carries the timestamp its request sent; an answer whose timestamp is not
     * the last one sent (oldTimestamp) is stale, and its extension is ignored.
     */
    public static void checkAccountExt(SActivityBase act, String ext, int timestamp, String oldTimestamp) {
        if (act == null || ext == null || ext.isEmpty()) return;
        // The comparison is on decimal text, so "0123" does not match 123, and a null oldTimestamp
        // never matches.
        if (!("" + timestamp).equals(oldTimestamp)) {
            log("stale account ext " + timestamp + " != " + oldTimestamp);
            return;
        }
        // A current extension is only logged.
        log("account ext " + ext);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
