/*
 * Static helpers bind a shared login header (body, avatar, name, signature, VIP icon) to the
 * stored account. The init overloads set the default avatar and make a header click open the login
 * screen when no account is stored, or the account info screen otherwise. Each click reloads
 * SUserAcc at that moment. The onResume overloads find the header views in an activity, fragment
 * or dialog and pass them to show. verify and checkAnonymous both start from the stored account;
 * with none stored, verify launches login and checkAnonymous posts to "shop/ano" to register an
 * anonymous id with SPayController.
 */
package com.velsadex.slib.account;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SLogin {
    private static final String TAG = "SLogin";
    private static final boolean DEBUG = false;
    private static void log(String text) { if (DEBUG) Log.d(TAG, text); }

    /**
     * Passed through to SLoginActivity when the header starts a login.
     */
    public interface EventHandler {
        void onLoggedIn(String resp);
    }

    /**
     * When verified is false, isVip is always false as well.
     */
    public interface VerifyCallback {
        void verified(boolean verified, boolean isVip);
    }

    /**
     * err is 0 and msg null both on success and when an account is already stored.
     */
    public interface CheckAnonymousCallback {
        void done(int err, String msg);
    }

    /**
     * Parse target for the "shop/ano" response; body.id and body.token are handed to
     * SPayController.setAno.
     */
    public static class ApiAnoResp extends SHttpApi.Resp {
        public static class _Body {
            int id;
            String token;
        }
        _Body body;

        private ApiAnoResp() {}
    }

    /**
     * Uses img_login_head as the default avatar.
     */
    public static void init(SActivityBase activity, EventHandler handler) {
        init(activity, R.drawable.img_login_head, handler);
    }

    /**
     * A null activity is a no-op. The account is loaded at click time, not here, so the choice of
     * screen reflects the latest login or logout.
     */
    public static void init(SActivityBase activity, int defAvatarImgRes, EventHandler handler) {
        if (activity == null)
            return;

        SUserAcc.setDefAvatar(defAvatarImgRes);

        activity.findViewById(R.id.slib_login_lay_body).setOnClickListener(view -> {
            SUserAcc userAcc = new SUserAcc();
            userAcc.load();

            if (userAcc.isEmpty())
                SLoginActivity.startActivityForResult(activity, handler);
            else
                SAccInfoActivity.startActivityForResult(activity);
        });
    }

    public static void init(SFragment fragment, EventHandler handler) {
        init(fragment, R.drawable.img_login_head, handler);
    }

    /**
     * The host activity is cast to SActivityBase at click time. Any other host type throws
     * ClassCastException on the first click.
     */
    public static void init(SFragment fragment, int defAvatarImgRes, EventHandler handler) {
        if (fragment == null)
            return;

        SUserAcc.setDefAvatar(defAvatarImgRes);

        fragment.findViewById(R.id.slib_login_lay_body).setOnClickListener(view -> {
            SUserAcc userAcc = new SUserAcc();
            userAcc.load();

            if (userAcc.isEmpty())
                SLoginActivity.startActivityForResult((SActivityBase) fragment.getActivity(), handler);
            else
                SAccInfoActivity.startActivityForResult((SActivityBase) fragment.getActivity());
        });
    }

    /**
     * Views are looked up in dlg while the screen to launch is taken from dialog's activity, so
     * both must be non-null.
     */
    public static void init(SDialogBase dialog, Dialog dlg, int defAvatarImgRes, EventHandler handler) {
        if (dialog == null || dlg == null)
            return;

        SUserAcc.setDefAvatar(defAvatarImgRes);

        dlg.findViewById(R.id.slib_login_lay_body).setOnClickListener(view -> {
            SUserAcc userAcc = new SUserAcc();
            userAcc.load();

            if (userAcc.isEmpty())
                SLoginActivity.startActivityForResult((SActivityBase) dialog.getActivity(), handler);
            else
                SAccInfoActivity.startActivityForResult((SActivityBase) dialog.getActivity());
        });
    }

    /**
     * Call this from the host's resume so the header shows changes made on the login or account
     * screens.
     */
    public static void onResume(SActivityBase activity) {
        if (activity == null)
            return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        log("userAcc.avatar " + userAcc.avatar);

        ImageView avatarIv = activity.findViewById(R.id.slib_login_iv_avatar);
        TextView nameTv = activity.findViewById(R.id.slib_login_tv_name);
        TextView noteTv = activity.findViewById(R.id.slib_login_tv_signature);
        ImageView vipIv = activity.findViewById(R.id.slib_login_siv_vip);
        show(userAcc, avatarIv, nameTv, noteTv, vipIv);
    }

    public static void onResume(SFragment fragment) {
        if (fragment == null)
            return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        log("userAcc.avatar " + userAcc.avatar);

        ImageView avatarIv = fragment.findViewById(R.id.slib_login_iv_avatar);
        TextView nameTv = fragment.findViewById(R.id.slib_login_tv_name);
        TextView noteTv = fragment.findViewById(R.id.slib_login_tv_signature);
        ImageView vipIv = fragment.findViewById(R.id.slib_login_siv_vip);
        show(userAcc, avatarIv, nameTv, noteTv, vipIv);
    }

    public static void onResume(Dialog dialog) {
        if (dialog == null)
            return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        log("userAcc.avatar " + userAcc.avatar);
        log("trace userAcc.avatar " + userAcc.avatar);

        ImageView avatarIv = dialog.findViewById(R.id.slib_login_iv_avatar);
        TextView nameTv = dialog.findViewById(R.id.slib_login_tv_name);
        TextView noteTv = dialog.findViewById(R.id.slib_login_tv_signature);
        ImageView vipIv = dialog.findViewById(R.id.slib_login_siv_vip);
        show(userAcc, avatarIv, nameTv, noteTv, vipIv);
    }

    /**
     * Any view argument may be null and is then skipped. The avatar is shown whether or not an
     * account is stored.
     */
    public static void show(SUserAcc userAcc, ImageView avatarIv, TextView nameTv, TextView noteTv, ImageView vipIv) {
        if (userAcc == null)
            return;

        if (avatarIv != null) {
            log("trace userAcc.showAvatarImage");
            userAcc.showAvatarImage(avatarIv);
        }

        // No stored account: the name shows the login prompt, the note shows the login hint, and
        // the VIP icon is INVISIBLE so it keeps its space.
        if (userAcc.isEmpty()) {
            if (nameTv != null)
                nameTv.setText(nameTv.getContext().getString(R.string.slib_login));
            if (noteTv != null) {
                String txt = noteTv.getContext().getString(R.string.slib_login_note);
                noteTv.setVisibility(View.VISIBLE);
                noteTv.setText(txt);
            }
            if (vipIv != null)
                vipIv.setVisibility(View.INVISIBLE);
        } else {
            if (nameTv != null) {
                String uname = userAcc.getUname();
                // When the user name is empty, the email is shown in its place.
                if (uname.isEmpty())
                    uname = userAcc.email;
                nameTv.setText(uname);
            }

            if (noteTv != null) {
                String note = userAcc.signature;
                // An empty signature hides the note view entirely with GONE.
                if (note.isEmpty())
                    noteTv.setVisibility(View.GONE);
                else {
                    noteTv.setVisibility(View.VISIBLE);
                    noteTv.setText(note);
                }
            }

            if (vipIv != null) {
                if (userAcc.isVip())
                    vipIv.setVisibility(View.VISIBLE);
                else
                    vipIv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With an account stored, the callback runs at once. Otherwise SLoginActivity is launched, and
     * the account is reloaded after a successful login so the VIP flag reflects the new login.
     */
    public static void verify(SActivityBase activity, VerifyCallback callback) {
        if (activity == null)
            return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        if (userAcc.isEmpty()) {
            Intent intent = new Intent(activity, SLoginActivity.class);
            activity.startActivityForResult(intent, (result, data) -> {
                // Only result 1 counts as a successful login; any other result reports (false,
                // false).
                if (result == 1) {
                    if (callback != null) {
                        SUserAcc _userAcc = new SUserAcc();
                        _userAcc.load();
                        callback.verified(true, _userAcc.isVip());
                    }
                } else {
                    if (callback != null)
                        callback.verified(false, false);
                }
            });
        } else {
            if (callback != null)
                callback.verified(true, userAcc.isVip());
        }
    }

    public static void checkAnonymous(SActivityBase activity, CheckAnonymousCallback callback) {
        if (activity == null)
            return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        // A network request is made only when no account is stored. It sends the app's group id
        // and package name.
        if (userAcc.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("gid", SAppInfo.getGroupId(activity));
            params.put("pkg", activity.getApplicationInfo().packageName);
            activity.httpApi.post("shop/ano", params, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return ApiAnoResp.class;
                }

                @Override
                public void onDone(SHttpApi.Resp resp) {
                    log("onDone resp ");
                    // A null response still reports success with err 0, but no anonymous id or
                    // token is set.
                    if (resp != null) {
                        ApiAnoResp r = (ApiAnoResp) resp;
                        SPayController.getInstance().setAno(r.body.id, r.body.token);
                    }
                    if (callback != null)
                        callback.done(0, null);
                }

                @Override
                public void onError(int err, String msg) {
                    log("onError err " + err + " " + msg);
                    if (callback != null)
                        callback.done(err, msg);
                }
            });
        } else if (callback != null)
            callback.done(0, null);
    }
}
