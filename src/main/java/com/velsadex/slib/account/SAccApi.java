package com.velsadex.slib.account;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * The account calls that run without a screen: the periodic check-in and the params upload. The
 * calls made from the account screens are in SLoginApi. Lazy singleton for the main thread.
 */
public class SAccApi {
    private static final String TAG = "SAccApi";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    private static SAccApi sInstance = null;

    private Context mContext;
    private String mServer;
    private SHttpApi mHttpApi;

    public interface CheckInCallback {
        void onCheckedIn(boolean signedIn);
    }

    private SAccApi() {
    }

    public static SAccApi getInstance() {
        if (sInstance == null) {
            sInstance = new SAccApi();
        }
        return sInstance;
    }

    /**
     * Called in every activity's onCreate: opens the user's storage with this activity's
     * application and enables SLoginApi. The requests go to the latest server given.
     */
    public void enable(String server, SActivityBase act) {
        if (act == null) return;
        SUserAcc.open(act);
        SLoginApi.getInstance().enable(server, act);

        // Storage and SLoginApi are set up even without a server. Only the HTTP client needs one,
        // so checkIn and uploadParams do nothing until a non-empty server is given.
        if (server == null || server.isEmpty()) return;
        mContext = act.getApplicationContext();
        // The client is rebuilt only when the server changes, so each activity's onCreate reuses
        // it.
        if (!server.equals(mServer)) {
            mServer = server;
            mHttpApi = new SHttpApi(server);
        }
    }

    /**
     * Refreshes the signed-in user from the server (users/getInfo, as SLoginApi.updateUserInfo);
     * an expired signature (100007) clears the user. Without a user, or before enable(), it calls
     * back at once. The callback gets whether a user is signed in afterwards.
     */
    public void checkIn(CheckInCallback cb) {
        SUsrAcc ui = SUsrAcc.current();
        if (ui.isEmpty() || mHttpApi == null) {
            if (cb != null) cb.onCheckedIn(!ui.isEmpty());
            return;
        }
        // id and token are captured now because the callbacks run later, when the current user may
        // differ.
        final long id = ui.id;
        final String token = ui.token;

        HashMap<String, String> post = new HashMap<>();
        post.put("id", "" + id);
        post.put("token", token);
        post.put("gid", SAppInfo.getGroupId(mContext));
        post.put("pkg", mContext.getPackageName());
        // The same epoch timestamp is stored locally and sent, so the recorded login time matches
        // the request.
        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        post.put("timestamp", "" + timestamp);

        mHttpApi.post("users/getInfo", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                // The cast holds because getParseClass names ApiUserAccInfo as the parse class.
                SLoginApi.ApiUserAccInfo ai = (SLoginApi.ApiUserAccInfo) resp;
                if (ai != null && ai.body != null) {
                    // The token that was sent is written into the body before saving, so the saved
                    // user keeps it whatever the body held. ext and timestamp are cleared.
                    ai.body.token = token;
                    ai.body.ext = null;
                    ai.body.timestamp = 0;
                    ai.body.saveInfo();
                }
                // The user is read back after saving, so the callback reports the stored state,
                // not the raw response.
                if (cb != null) cb.onCheckedIn(!SUsrAcc.current().isEmpty());
            }

            @Override
            public void onError(int err, String msg) {
                log("checkIn onError err " + err + " " + msg);
                // Only the user that was checked is cleared, not one who signed in meanwhile.
                if (err == 100007 && SUsrAcc.current().id == id) { //未签名或签名已过期
                    new SUserAcc().save();
                }
                if (cb != null) cb.onCheckedIn(!SUsrAcc.current().isEmpty());
            }

            @Override
            public Class<?> getParseClass() {
                return SLoginApi.ApiUserAccInfo.class;
            }
        });
    }

    /**
     * Sends the app's params (JSON) for the signed-in user; nothing without one.
     */
    void uploadParams(String json) {
        SUsrAcc ui = SUsrAcc.current();
        if (ui.isEmpty() || mHttpApi == null) return;
        final long id = ui.id;

        HashMap<String, String> post = new HashMap<>();
        post.put("id", "" + id);
        post.put("token", ui.token);
        post.put("gid", SAppInfo.getGroupId(mContext));
        post.put("pkg", mContext.getPackageName());
        post.put("params", json);

        mHttpApi.post("users/params", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("uploadParams onDone");
            }

            @Override
            public void onError(int err, String msg) {
                log("uploadParams onError err " + err + " " + msg);
                if (err == 100007 && SUsrAcc.current().id == id) { //未签名或签名已过期
                    new SUserAcc().save();
                }
            }

            @Override
            public Class<?> getParseClass() {
                // No parse class is given, so the response body is not read.
                return null;
            }
        });
    }
}
