package com.velsadex.slib.platform;

import android.util.Log;

import com.google.gson.JsonElement;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * Signed JSON posts to the library's server: the request object goes as JSON in the field "data",
 * with "sign" = md5(data + app secret); the answer's body is handed on as JSON.
 */
public class SApi {
    private static final String TAG = "SApi";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    private final SHttpApi mHttpApi;
    private final String mGid;
    private final String mPkg;
    private final String mSecret;

    /**
     * A request; toJson() gives what is posted.
     */
    public abstract static class PostParams {
        public abstract String toJson();
    }

    public interface Callback {
        void onDone(String json);
    }

    public interface FailCallback {
        void onFail(int err, String msg);
    }

    private static class Resp extends SHttpApi.Resp {
        JsonElement body;
    }

    /**
     * Group id, package and secret are read once and stay fixed for this instance.
     */
    public SApi(SActivityBase act, String server) {
        mHttpApi = new SHttpApi(server);
        mGid = SAppInfo.getGroupId(act);
        mPkg = SAppInfo.getPackageName(act);
        mSecret = SAppInfo.getAppSecret(act);
    }

    public void spost(String path, PostParams params, Callback cb, FailCallback fail) {
        // Null params post an empty data, whose sign is then md5 of the secret alone.
        String data = params == null ? "" : params.toJson();
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", mGid);
        post.put("pkg", mPkg);
        post.put("data", data);
        // The server checks this against the data as posted, so data must go out exactly as it was
        // signed.
        post.put("sign", SEncryption.md5(data + mSecret));

        mHttpApi.post(path, post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                // The cast holds only while getParseClass below returns Resp.
                JsonElement body = ((Resp) resp).body;
                // A missing or JSON-null body reaches cb as null, not the text "null".
                if (cb != null) cb.onDone(body == null || body.isJsonNull() ? null : body.toString());
            }

            @Override
            public void onError(int err, String msg) {
                log("spost " + path + " err " + err + " " + msg);
                if (fail != null) fail.onFail(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                // Must stay Resp or a subclass of it for the cast in onDone.
                return Resp.class;
            }
        });
    }
}
