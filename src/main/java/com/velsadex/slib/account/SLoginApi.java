/*
 * Wraps the account HTTP endpoints for login, registration, sign-in, profile, avatar, verification
 * codes and logout, and mirrors the results into the locally stored SUserAcc. One instance path
 * uses a singleton SApi built by enable() and posts a JSON body; the static methods post form maps
 * through the calling activity's httpApi and map each reply into an Api*Info response class.
 * Login-style calls write the request timestamp into SConfigsBase before posting and read it back
 * in the reply handler, where SCoreApi.checkAccountExt compares it with the server's ext and
 * timestamp. Most token-bearing calls react to error 100007 by wiping the stored account and
 * finishing the activity.
 */
package com.velsadex.slib.account;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.platform.SApi;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;

import java.io.File;
import java.util.HashMap;

public class SLoginApi {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLoginApi";

    /**
     * Passed to the fail callback by the instance login when Gson yields a null SUserAcc, so
     * callers can tell a decode failure apart from server error codes.
     */
    public static final int ERR_DECODE_RESULT_FAILED = -1002;

    /**
     * Created lazily by getInstance; holds the SApi and the build and channel values captured once
     * by enable.
     */
    private static SLoginApi sInstance = null;

    private SApi mApi;

    private int mVer;
    private String mChn;

    private SLoginApi() {
    }

    /**
     * The first call creates the instance, and each later call returns that same object; there is
     * no locking around the null check.
     */
    public static SLoginApi getInstance() {
        if (sInstance == null) {
            sInstance = new SLoginApi();
        }
        return sInstance;
    }

    /**
     * Used by the static calls: onDone receives either null, a success string, or the account
     * params, depending on the method; onError receives the server or local error code.
     */
    public interface EventHandler{
        void onDone(String params);
        void onError(int error, String msg);
    }

    /**
     * Does nothing on a null or empty server, a null activity, or when mApi is already set, so
     * only the first valid call takes effect, and later calls cannot switch server or refresh mVer
     * and mChn. The instance login dereferences mApi, so enable must have succeeded before it is
     * called.
     */
    public void enable(String server, SActivityBase act) {
        if (server == null || server.isEmpty() || act == null) return;
        if (mApi != null) return;

        mApi = new SApi(act, server);
        mVer = SAppInfo.getBuildNumber(act);
        mChn = SAppInfo.getChannel(act);
    }

    public interface LoginCallback{
        void onDone(String params);
    }

    /**
     * Request body for the instance login; toJson hands the whole object to Gson, so dev, email,
     * pwd and ver become JSON fields, together with whatever non-static, non-transient fields
     * PostParams contributes.
     */
    public static class LoginParams extends SApi.PostParams {
        /**
         * A final instance field is still serialized by Gson, so every login body carries dev with
         * this value.
         */
        final String dev = "cell";

        String email;
        String pwd;
        int ver;

        private LoginParams() {
        }

        @Override
        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * The result arrives asynchronously through spost; a decoded account is saved before cb runs,
     * so stored state is already updated when the caller sees params.
     */
    public void login(String email, String pwd, LoginCallback cb, SApi.FailCallback fail) {
        logD("email " + email);

        LoginParams post = new LoginParams();
        post.email = email;
        post.pwd = pwd;
        post.ver = mVer;

        mApi.spost("groups/lgi", post, json -> {
            logD("Json: " + json);
            SUserAcc ui = new Gson().fromJson(json, SUserAcc.class);
            if (ui == null) {
                if (fail != null) {
                    fail.onFail(ERR_DECODE_RESULT_FAILED, "result json decode failed");
                }
                return;
            }

            logD("userInfo.id " + ui.id);

            ui.save();
            // ext and timestamp are dropped only after save has run, so save still saw them; cb
            // then receives ui.params.
            ui.ext = null;
            ui.timestamp = 0;

            if (cb != null) {
                cb.onDone(ui.params);
            }
        }, fail);
    }

    /**
     * Delegates to SHttpApi, so the same resource lookup applies to codes from both request paths.
     */
    public static int getErrorMsgRes(int error) {
        return SHttpApi.getErrorMsgRes(error);
    }

    /**
     * Reads the stored account rather than taking one, logs out of the matching SDK for types "gg"
     * and "wx" (other types skip that step), then posts the logout with no callback. The local
     * account is cleared and saved right after posting, without waiting for the server's answer.
     */
    public static void logout(SActivityBase act) {
        SUserAcc ui = new SUserAcc();
        ui.load();

        switch (ui.type) {
            case "gg":
                SGoogle.logout(act);
                break;

            case "wx":
                SWechat.getInstance().logout();
                break;
        }

        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("pkg", act.getApplicationInfo().packageName);
        act.httpApi.post("groups/logout", post, null);

        ui.clear();
        ui.save();
    }

    /**
     * Parse target for users/avatar; uploadAvatar reads body.id to confirm the reply belongs to
     * the same user and body.url as the new avatar.
     */
    public static class ApiAvatarInfo extends SHttpApi.Resp {
        private ApiAvatarInfo() {
        }

        public static class _avatarInfo {
            long id;
            String url;
        }

        _avatarInfo body;
    }

    /**
     * forLogin is sent as the text of the boolean, true or false; getParseClass returns null, so
     * onDone forwards null to the handler.
     */
    public static void getVcode(SActivityBase act, String email, boolean forLogin, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("email", email);
        post.put("for_login", "" + forLogin);

        act.httpApi.post("verifyCodes/get", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (eh != null) eh.onError(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Parse target for getInfo, login and signin; body is a full SUserAcc, including the ext,
     * timestamp and params fields those handlers read.
     */
    public static class ApiUserAccInfo extends SHttpApi.Resp {
        private ApiUserAccInfo() {
        }

        SUserAcc body;
    }

    /**
     * Parse target for products/cmd; body.result is compared against a locally computed hash.
     */
    public static class ApiCmdInfo extends SHttpApi.Resp {
        private ApiCmdInfo() {
        }

        public static class _cmdInfo {
            String result;
        }

        _cmdInfo body;
    }

    /**
     * A null path is ignored; isFile already implies exists. The result of delete is only logged,
     * and any exception is logged and swallowed, so a leftover file never reaches the caller.
     */
    private static void clearUpFile(String pathAndName) {
        if (pathAndName == null) return;
        try {
            File file = new File(pathAndName);
            if (file.isFile() && file.exists()) {
                logD("Result: " + file.delete());
            }
        } catch (Exception e) {
            logD("Exception: " + e);
        }
    }

    /**
     * The file at pathAndName goes up with the form fields. onDone always reports through
     * eh.onDone, passing an empty string on success and "failed" otherwise, so callers must check
     * that string instead of expecting onError.
     */
    public static void uploadAvatar(SActivityBase act,
                                    SUserAcc ui, String pathAndName, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("pkg", act.getApplicationInfo().packageName);

        act.httpApi.post("users/avatar", post, pathAndName,
            new SHttpApi.Callback() {
                @Override
                public void onDone(SHttpApi.Resp resp) {
                    logD("onDone " + "resp ");

                    String err = "failed";
                    if (resp != null) {
                        // Success needs both a non-null reply and a body id equal to ui.id; only
                        // then is the new URL stored and saved.
                        ApiAvatarInfo ai = (ApiAvatarInfo)resp;
                        logD("avatarInfo.id " + ai.body.id);
                        if (ai.body.id == ui.id) {
                            ui.avatar = ai.body.url;
                            ui.save();

                            err = "";
                        }
                    }

                    // The local file is deleted after every onDone, matched or not, but it is left
                    // in place when onError runs.
                    clearUpFile(pathAndName);
                    if (eh != null) eh.onDone(err);
                }

                @Override
                public void onError(int err, String msg) {

                    logD("onError " + "err " + err + " " + msg);
                    // Saving a fresh SUserAcc overwrites the stored account; the activity closes
                    // and eh gets no callback in this branch.
                    if (err == 100007) { //未签名或签名已过期
                        new SUserAcc().save();
                        act.finish();

                    } else {
                        if (eh != null) eh.onError(err, msg);
                    }
                }

                @Override
                public Class<?> getParseClass() {
                    return ApiAvatarInfo.class;
                }
            });
    }

    /**
     * Re-fetches the account for the stored id and token and stores the reply, keeping the local
     * token.
     */
    public static void updateUserInfo(SActivityBase act,
                                      SUserAcc ui, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("pkg", act.getApplicationInfo().packageName);

        // Storing the timestamp before posting lets onDone read it back as old_timestamp_s; a
        // login, signIn or updateUserInfo started meanwhile overwrites it, so the handler sees the
        // latest stored value, e.g. 1000 stored here, then 1005 from a later login, gives "1005".
        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        post.put("timestamp", "" + timestamp);

        act.httpApi.post("users/getInfo", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("updateUserInfo " + "onDone resp ");

                ApiUserAccInfo ai = (ApiUserAccInfo)resp;
                // The reply body's token is replaced by the caller's token before saveInfo writes
                // it.
                ai.body.token = ui.token;
                ai.body.saveInfo();

                String old_timestamp_s = "" + SConfigsBase.getAccountLoginTimestamp();
                logD("updateUserInfo onDone resp " + ai.body.ext);
                logD("updateUserInfo onDone resp " + ai.body.timestamp);
                SCoreApi.checkAccountExt(act, ai.body.ext, ai.body.timestamp, old_timestamp_s);
                ai.body.ext = null;
                ai.body.timestamp = 0;

                // ui is reloaded only after the reply has been saved and checked, and eh is
                // notified last.
                ui.load();
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("updateUserInfo onError err " + err + " " + msg);
                // Error 100007 also clears the account and closes the screen.
                if (err == 100007) { //未签名或签名已过期
                    new SUserAcc().save();
                    act.finish();
                }
                if (eh != null) eh.onError(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }
        });
    }

    /**
     * Sends the verification code together with the id and token; getParseClass returns null, so
     * success carries no data.
     */
    public static void verifyEmail(SActivityBase act,
                                   SUserAcc ui, String vcode, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("vcode", vcode);
        post.put("pkg", act.getApplicationInfo().packageName);

        act.httpApi.post("users/vemail", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (err == 100007) { //未签名或签名已过期
                    new SUserAcc().save();
                    act.finish();

                } else {
                    if (eh != null) eh.onError(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * The uname field is derived from the email through SText.getNameFromEmailAddr, so the caller
     * only provides email, password and code.
     */
    public static void register(SActivityBase act,
                                String email, String passwd,
                                String vcode, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("uname", SText.getNameFromEmailAddr(email));
        post.put("email", email);
        post.put("pwd", passwd);
        post.put("vcode", vcode);
        post.put("pkg", act.getApplicationInfo().packageName);

        act.httpApi.post("groups/register", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (eh != null) eh.onError(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Password login through the activity's httpApi; unlike the instance login it uses the group
     * id and package and records the request timestamp first.
     */
    public static void login(SActivityBase act, String email, String passwd, EventHandler eh) {
        logD("email " + email);

        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("email", email);
        post.put("pwd", passwd);
        post.put("pkg", act.getApplicationInfo().packageName);

        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        post.put("timestamp", "" + timestamp);

        logD("groups/login");
        act.httpApi.post("groups/login", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                // A null reply produces no callback at all, so eh hears nothing in that case.
                if (resp != null) {
                    ApiUserAccInfo ai = (ApiUserAccInfo)resp;
                    logD("userInfo.id " + ai.body.id);
                    // Saving happens before checkAccountExt, and ext and timestamp are cleared
                    // afterwards, so eh.onDone only receives params.
                    ai.body.save();

                    String old_timestamp_s = "" + SConfigsBase.getAccountLoginTimestamp();
                    SCoreApi.checkAccountExt(act, ai.body.ext, ai.body.timestamp, old_timestamp_s);
                    ai.body.ext = null;
                    ai.body.timestamp = 0;

                    if (eh != null) eh.onDone(ai.body.params);
                }
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (eh != null) eh.onError(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }
        });
    }

    /**
     * Identifies the account by email and verification code instead of id and token, so it works
     * without a logged-in user.
     */
    public static void setPassword(SActivityBase act,
                                   String email, String passwd,
                                   String vcode, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("email", email);
        post.put("pwd", passwd);
        post.put("vcode", vcode);
        post.put("pkg", act.getApplicationInfo().packageName);

        act.httpApi.post("users/passwd", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (eh != null) eh.onError(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Token-bearing like verifyEmail, so error 100007 wipes the stored account and finishes the
     * activity instead of reaching eh.
     */
    public static void modifyEmail(SActivityBase act, SUserAcc ui,
                                   String email, String vcode, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("email", email);
        post.put("vcode", vcode);
        post.put("pkg", act.getApplicationInfo().packageName);

        act.httpApi.post("users/memail", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (err == 100007) { //未签名或签名已过期
                    new SUserAcc().save();
                    act.finish();

                } else {
                    if (eh != null) eh.onError(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * On success the caller's ui is cleared and saved before eh.onDone, so stored state is already
     * empty when the handler runs.
     */
    public static void cancellation(SActivityBase act, SUserAcc ui,
                                    String vcode, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("pkg", act.getApplicationInfo().packageName);
        post.put("vcode", vcode);

        act.httpApi.post("users/cancellation", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
                ui.clear();
                ui.save();
                if (eh != null) eh.onDone(null);
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (err == 100007) { //未签名或签名已过期
                    new SUserAcc().save();
                    act.finish();

                } else {
                    if (eh != null) eh.onError(err, msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Fire-and-forget apart from error handling: there is no handler, and success is only logged.
     */
    public static void setUserInfo(SActivityBase act, SUserAcc ui) {
        HashMap<String, String> post = new HashMap<>();
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("pkg", act.getApplicationInfo().packageName);
        post.put("uname", ui.uname);
        // gender and birthday are sent as text through string concatenation.
        post.put("gender", "" + ui.gender);
        post.put("birthday", "" + ui.birthday);
        post.put("signature", ui.signature);

        act.httpApi.post("users/setInfo", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                // Unlike the other calls, this clears the passed ui object itself before saving,
                // so the caller's instance is emptied too.
                if (err == 100007) { //未签名或签名已过期
                    ui.clear();
                    ui.save();
                    act.finish();
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Third-party sign-in built from the si* fields of ui. Optional fields are sent only when set:
     * non-empty name, avatar and email, and a gender above zero.
     */
    public static void signIn(SActivityBase act, SUserAcc ui, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        // signature collects each sent value in order, each followed by a comma: with gid g, siid
        // s, sitoken t, type wx, pkg p and no optional fields it ends as g,s,t,wx,p, with a
        // trailing comma.
        String signature = SAppInfo.getGroupId(act) + ",";

        post.put("gid", SAppInfo.getGroupId(act));
        post.put("siid", ui.siid);
        signature += ui.siid + ",";
        post.put("sitoken", ui.sitoken);
        signature += ui.sitoken + ",";
        post.put("type", ui.type);
        signature += ui.type + ",";
        post.put("pkg", act.getApplicationInfo().packageName);
        signature += act.getApplicationInfo().packageName + ",";

        if (!ui.siname.isEmpty()) {
            post.put("uname", ui.siname);
            signature += ui.siname + ",";
        }

        if (!ui.siavatar.isEmpty()) {
            post.put("avatar", ui.siavatar);
            signature += ui.siavatar + ",";
        }

        if (ui.sigender > 0) {
            post.put("gender", "" + ui.sigender);
            signature += ui.sigender + ",";
        }

        if (!ui.email.isEmpty()) {
            post.put("email", ui.email);
            signature += ui.email + ",";
        }

        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        post.put("timestamp", "" + timestamp);

        // The anonymous callback can only capture effectively final locals, and signature is
        // reassigned above, so this final copy is what the callback can read.
        String newSig = signature;
        logD("groups/signin");
        act.httpApi.post("groups/signin", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                logD("onDone " + "resp ");

                // As with the static login, the account is saved and checked before params go to
                // eh, and a null reply produces no callback.
                if (resp != null) {
                    ApiUserAccInfo ai = (ApiUserAccInfo)resp;
                    logD("userInfo.id " + ai.body.id);
                    logD("userInfo.avatar " + ai.body.avatar);
                    ai.body.save();

                    String old_timestamp_s = "" + SConfigsBase.getAccountLoginTimestamp();
                    SCoreApi.checkAccountExt(act, ai.body.ext, ai.body.timestamp, old_timestamp_s);
                    ai.body.ext = null;
                    ai.body.timestamp = 0;

                    if (eh != null) eh.onDone(ai.body.params);
                }
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (eh != null) eh.onError(err, newSig);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }
        });
    }

    /**
     * Same SDK logout as logout, but for the given ui, adding the sign-in fields to the post. The
     * local clear and the finish happen without waiting for the server, whose reply has no
     * callback.
     */
    public static void signOut(SActivityBase act, SUserAcc ui) {
        switch (ui.type) {
            case "gg":
                SGoogle.logout(act);
                break;

            case "wx":
                SWechat.getInstance().logout();
                break;
        }

        HashMap<String, String> post = new HashMap<>();
        post.put("id", "" + ui.id);
        post.put("token", ui.token);
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("siid", ui.siid);
        post.put("sitoken", ui.sitoken);
        post.put("type", ui.type);
        post.put("pkg", act.getApplicationInfo().packageName);
        act.httpApi.post("groups/signout", post, null);

        ui.clear();
        ui.save();

        act.finish();
    }

    /**
     * The reply is accepted only if body.result equals md5(phr + app secret + cmd). For example,
     * phr "a" and cmd "b" hash the string "a", the secret and "b" joined in that order.
     */
    public static void productCmd(SActivityBase act, String email, String vcode,
                                  String cmd, String phr, EventHandler eh) {
        HashMap<String, String> post = new HashMap<>();
        post.put("gid", SAppInfo.getGroupId(act));
        post.put("email", email);
        post.put("vcode", vcode);
        post.put("cmd", cmd);
        post.put("phr", phr);
        post.put("pkg", act.getApplicationInfo().packageName);

        act.httpApi.post("products/cmd", post, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (resp != null) {
                    ApiCmdInfo ai = (ApiCmdInfo)resp;
                    String result = ai.body.result;
                    logD("onDone resp " + result);

                    String appSecret = SAppInfo.getAppSecret(act);
                    String re = SEncryption.md5(phr + appSecret + cmd);
                    if (eh != null) {
                        // A mismatch is reported as error -3 with an empty message; a null reply
                        // reaches neither callback.
                        if (re.equals(result)) {
                            eh.onDone(null);
                        } else {
                            eh.onError(-3, "");
                        }
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                logD("onError " + "err " + err + " " + msg);
                if (eh != null) eh.onError(err, msg);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiCmdInfo.class;
            }
        });
    }

    /**
     * The shown text comes only from the resource res.
     */
    public static void showError(SActivityBase act, STipTextView tip, int res, String msg) {
        tip.setText(act.getString(res));
        tip.show(1, 2000);
    }

    /**
     * DEBUG is a compile-time false, so Log.d is never reached as the code stands; every logD call
     * still builds its string argument.
     */
    private static void logD(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
