/*
 * Asks the server how many articles are new since the last one the app has seen, and reports that
 * count through an EventHandler. check() posts the group id, package name, language and stored
 * last timestamp to "articles/check", then parses the reply as ApiArticleCheck. The stored
 * timestamp lives in SConfigsBase and is only ever raised by setTimestamp, which the article list
 * screen calls after loading.
 */
package com.velsadex.slib.content;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SDiscovery {
    private static final String TAG = "SDiscovery";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;

    /**
     * Keeps the stored timestamp monotonic: a value that is not greater than the saved one, such
     * as an older article's time, leaves it unchanged.
     */
    public static void setTimestamp(int timestamp) {
        if (timestamp > SConfigsBase.getDiscoveryLastTimestamp()) {
            SConfigsBase.setDiscoveryLastTimestamp(timestamp);
        }
    }

    public interface EventHandler {
        void onCheckFinished(int remain);
    }

    /**
     * Replaces any earlier handler, so only the latest caller hears from a request still in
     * flight.
     */
    public void check(SActivityBase activity, EventHandler handler) {
        mEventHandler = handler;
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        params.put("last", "" + SConfigsBase.getDiscoveryLastTimestamp());
        String url = SAppInfo.getApiUrlPrefix(activity);
        SHttpApi httpApi = new SHttpApi(url);
        httpApi.post("articles/check", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleCheck.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response produces no callback at all, unlike an error, which reports -1.
                if (resp != null) {
                    ApiArticleCheck r = (ApiArticleCheck) resp;
                    if (mEventHandler != null) mEventHandler.onCheckFinished(r.count);
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (mEventHandler != null) mEventHandler.onCheckFinished(-1);
            }
        });
    }

    /**
     * Reply shape for the check request; count is the number the handler receives.
     */
    public static class ApiArticleCheck extends SHttpApi.Resp {
        int count;

        private ApiArticleCheck() {}
    }

    public boolean support() {
        return false;
    }

    private static void log(String str) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: "+ str);
        }
    }
}
