/*
 * Shows the signed-in account's profile (avatar, nickname, gender, birthday, signature) and
 * membership status, and lets the user edit those fields, open the security center or log out.
 * onCreate loads the stored account, asks the server for fresh data, closes the screen if no
 * account is stored, and wires each row to its editor. Every editor follows the same path: change
 * a field on the shared mUserAcc, save it locally, push it with SLoginApi.setUserInfo, then call
 * update. update reloads mUserAcc from storage and redraws every row plus the membership bar, so
 * the screen always reflects the saved state rather than in-memory edits.
 */
package com.velsadex.slib.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImageClipActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SBuyMemberDlg;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.SGenderSelDlg;
import com.velsadex.slib.dialog.SJoinMemberDlg;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.Locale;

/**
 * Implements SAdController.SNoAds; eligible answers true unconditionally.
 */
public class SAccInfoActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    /**
     * Maximum length handed to the text input screen when editing the nickname.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    /**
     * Maximum length handed to the text input screen when editing the signature.
     */
    private static final int SIGNATURE_LEN_MAX = 120;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * The one account object every method reads and writes; update and openBuyMemberDlg reload it
     * from storage before using it.
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    private SMemberInfoBubble mMib;

    /**
     * Non-null only while a delayed logout finish is pending, so logout and onDestroy can cancel
     * it.
     */
    private SHandler mHandler;
    /**
     * Clears mHandler before finishing so later cleanup does not try to cancel a callback that has
     * already run.
     */
    private final Runnable mRunnable = () -> {
        mHandler = null;

        finish();
    };

    @Override
    public boolean eligible() {
        return true;
    }

    /**
     * Members get the info bubble toggled on a bar tap; everyone else is sent to the buy/join
     * flow.
     */
    private void ambBarClick() {
        if (mUserAcc.isVip())
            ambToggleBubble();
        else
            openBuyMemberDlg();
    }

    private void ambBtnClick() {
        openBuyMemberDlg();
    }

    private void ambCloseBubble() {
        if (mMib != null)
            mMib.hide();
    }

    /**
     * The membership block and bar are shown only when the pay controller reports itself
     * available; otherwise only the plain line view appears. Click listeners are attached in both
     * cases.
     */
    private void ambInit() {
        View lineMemberView = findViewById(R.id.slib_aia_v_membership_line);
        View memberView = findViewById(R.id.slib_aia_v_membership);
        View logoTextBar = findViewById(R.id.slib_aia_lay_membership);

        if (SPayController.getInstance().available()) {
            lineMemberView.setVisibility(View.GONE);
            memberView.setVisibility(View.VISIBLE);
            logoTextBar.setVisibility(View.VISIBLE);
        } else {
            lineMemberView.setVisibility(View.VISIBLE);
            memberView.setVisibility(View.GONE);
            logoTextBar.setVisibility(View.GONE);
        }

        logoTextBar.setOnClickListener(v -> ambBarClick());
        findViewById(R.id.slib_aia_stb_amb_btn).setOnClickListener(v -> ambBtnClick());

        // Closing straight away makes the bubble start hidden regardless of its layout state.
        mMib = findViewById(R.id.slib_aia_mib_info);
        ambCloseBubble();
    }

    /**
     * The bubble is positioned against the bubble layout and given the current account so it can
     * show membership details.
     */
    private void ambOpenBubble() {
        if (!mMib.isShowing()) {
            final View anchorView = findViewById(R.id.slib_aia_lay_bubble);
            mMib.show(mUserAcc, anchorView);
        }
    }

    private void ambToggleBubble() {
        if (mMib.isShowing())
            ambCloseBubble();
        else
            ambOpenBubble();
    }

    /**
     * Picks logo, grayscale state, button text and message from the VIP type: "temp", "vip", or
     * anything else, including null.
     */
    private void ambUpdate() {
        final SImageView logo = findViewById(R.id.slib_aia_siv_amb_logo);
        final TextView tvMsg = findViewById(R.id.slib_aia_tv_amb_msg);
        final TextView tvBtn = findViewById(R.id.slib_aia_stb_amb_btn);

        int ctaTextResId;
        String vipInfo;
        final String vipType = mUserAcc.getVipType();
        if (vipType != null && vipType.equals("temp")) {
            logo.setImageResource(R.drawable.img_watch_video);
            logo.setGrayscaleMode(false);
            ctaTextResId = R.string.slib_amb_renew;
            vipInfo = getString(R.string.slib_pay_temp_member);
        } else if (vipType != null && vipType.equals("vip")) {
            logo.setImageResource(R.drawable.img_vip);
            logo.setGrayscaleMode(false);
            ctaTextResId = R.string.slib_amb_renew;
            // Example: an unexpired "vip" account with vipDays() of 30 turns the member-days
            // string's "X" into "30".
            if (mUserAcc.vipExpired())
                vipInfo = getString(R.string.slib_amb_member_expired);
            else
                vipInfo = getString(R.string.slib_amb_member_days).replace("X", String.format(Locale.getDefault(), "%d", mUserAcc.vipDays()));
        } else {
            // Non-members see a grayed logo and a join button; the message tells "never a member"
            // apart from "membership lapsed".
            logo.setImageResource(R.drawable.img_vip);
            logo.setGrayscaleMode(true);
            ctaTextResId = R.string.slib_amb_join;
            if (mUserAcc.vipNotMemberYet())
                vipInfo = getString(R.string.slib_amb_not_member);
            else
                vipInfo = getString(R.string.slib_amb_member_expired);
        }
        // Donor status is prefixed to whichever message was chosen, joined by " · ".
        if (mUserAcc.isDonor()) {
            vipInfo = getString(R.string.slib_amb_donor) + " · " + vipInfo;
        }
        tvMsg.setText(vipInfo);
        tvBtn.setText(getString(ctaTextResId));
    }

    private void enterSecurityCenter() {
        ambCloseBubble();
        SSecurityCenterActivity.startActivityForResult(this, (resultCode, data) -> {
            // Result 9 from the security center closes this screen as well
            if (resultCode == RESULT_CODE_CONFIRMED)
                finish();
        });
    }

    /**
     * Starts the logout, shows the waiting window, then finishes the screen 100 ms later through
     * mRunnable.
     */
    private void logout() {
        ambCloseBubble();
        SLoginApi.logout(this);

        mWaitingWindow.open(this, getString(R.string.slib_please_wait));

        // Cancelling an earlier pending finish keeps at most one finish scheduled on repeated
        // taps.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 100);
    }

    /**
     * Reloads the account first so the choice of dialog uses the stored VIP type. Current "vip"
     * members get the buy dialog, which refreshes only when it reports success; others get the
     * join dialog, which refreshes on its callback.
     */
    private void openBuyMemberDlg() {
        ambCloseBubble();
        mUserAcc.load();
        final String vipType = mUserAcc.getVipType();
        if (vipType != null && vipType.equals("vip")) {
            SBuyMemberDlg.showDialog(this, null, result -> {
                if (result)
                    update();
            });
        } else
            SJoinMemberDlg.showDialog(this, this::update);
    }

    /**
     * Opens the gallery asking for a circular clip; on success the clipped file's path from
     * EXTRA_RESULT_CLIP is uploaded.
     */
    private void setAvatar() {
        SGalleryActivity.startActivityForResult(this, 0, "_av",
                SImageClipActivity.SHAPE_CIRCLE, 0, 0, 256,
                getString(R.string.slib_avatar_clip_note),
                (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        String path = data.getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
                        log("clipPath: " + path);
                        uploadAvatar(path);
                    }
                });
    }

    private void setBirthday() {
        ambCloseBubble();
        // The picker starts on this date unless the account has a birthday stored (birthday > 0),
        // in which case it starts on that one.
        String birthday = "2000-01-01";
        if (mUserAcc != null && mUserAcc.birthday > 0)
            birthday = mUserAcc.getBirthday();
        SDatePicker.showDialog(this, birthday, null, null, (year, month, day) -> {
            if (mUserAcc != null) {
                mUserAcc.setBirthday(year, month, day);
                mUserAcc.save();
                SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);
                update();
            }
        });
    }

    private void setGender() {
        // The dialog is preselected with the current gender; the choice is saved locally, pushed
        // to the server and redrawn.
        SGenderSelDlg.showDialog(this, mUserAcc.gender, gender -> {
            mUserAcc.gender = gender;
            mUserAcc.save();
            SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);
            update();
        });
    }

    /**
     * The bubble is not closed here because the nickname row's click handler already closes it.
     */
    private void setNickname() {
        STextInputActivity.startActivityForResult(
                this,
                getString(R.string.slib_nickname),
                mUserAcc.uname,
                getString(R.string.slib_set_nickname),
                NICKNAME_LEN_MAX,
                false,
                (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        mUserAcc.uname = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        mUserAcc.save();
                        SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);
                        update();
                    }
                });
    }

    private void setSignature() {
        ambCloseBubble();
        STextInputActivity.startActivityForResult(
                this,
                getString(R.string.slib_signature),
                mUserAcc.signature,
                getString(R.string.slib_set_signature),
                SIGNATURE_LEN_MAX,
                false,
                (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        mUserAcc.signature = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        mUserAcc.save();
                        SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);
                        update();
                    }
                });
    }

    /**
     * A null context is ignored; nothing is launched.
     */
    public static void startActivityForResult(SActivityBase context) {
        if (context != null) {
            Intent intent = new Intent(context, SAccInfoActivity.class);
            context.startActivityForResult(intent, null);
        }
    }

    /**
     * For each text row, an empty value is replaced by a placeholder drawn in the minor text
     * color, and a set value uses the major color.
     */
    private void update() {
        mUserAcc.load();

        final ImageView ivAvatar = findViewById(R.id.slib_aia_iv_avatar);
        mUserAcc.showAvatarImage(ivAvatar);
        final ImageView ivAvatarArrow = findViewById(R.id.slib_aia_iv_avatar_arrow);
        // The arrow is hidden (INVISIBLE keeps its space) for exactly the fields whose click
        // handlers in onCreate skip editing when the matching isSi check is true.
        if (mUserAcc.isSiAvatar())
            ivAvatarArrow.setVisibility(View.INVISIBLE);
        else
            ivAvatarArrow.setVisibility(View.VISIBLE);

        final TextView tvNickname = findViewById(R.id.slib_aia_tv_nickname);
        String nickname = mUserAcc.getUname();
        int color;
        if (nickname == null || nickname.isEmpty()) {
            nickname = getString(R.string.slib_set_nickname);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvNickname.setTextColor(color);
        tvNickname.setText(nickname);
        final ImageView ivNicknameArrow = findViewById(R.id.slib_aia_iv_nickname_arrow);
        if (mUserAcc.isSiUname())
            ivNicknameArrow.setVisibility(View.INVISIBLE);
        else
            ivNicknameArrow.setVisibility(View.VISIBLE);

        final TextView tvGender = findViewById(R.id.slib_aia_tv_gender);
        tvGender.setText(mUserAcc.getGender(this));
        final ImageView ivGenderArrow = findViewById(R.id.slib_aia_iv_gender_arrow);
        if (mUserAcc.isSiGender())
            ivGenderArrow.setVisibility(View.INVISIBLE);
        else
            ivGenderArrow.setVisibility(View.VISIBLE);

        final TextView tvBirthday = findViewById(R.id.slib_aia_tv_birthday);
        String birthday = mUserAcc.getBirthday();
        if (birthday == null || birthday.isEmpty()) {
            birthday = getString(R.string.slib_not_set);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        tvBirthday.setTextColor(color);
        tvBirthday.setText(birthday);

        final TextView tvSignature = findViewById(R.id.slib_aia_tv_signature);
        String signature = mUserAcc.signature;
        if (signature == null || signature.isEmpty()) {
            signature = getString(R.string.slib_set_signature);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        tvSignature.setTextColor(color);
        tvSignature.setText(signature);

        ambUpdate();
    }

    /**
     * Server errors are ignored, leaving the locally loaded account on screen; a successful reply
     * triggers a full redraw.
     */
    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String rsp) {
                update();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * The success branch refreshes before reporting so the new avatar is drawn under the success
     * tip; both failure paths report without redrawing.
     */
    private void uploadAvatar(String avatarPath) {
        SLoginApi.uploadAvatar(this, mUserAcc, avatarPath, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String rsp) {
                // A non-empty response marks a failed upload
                if (rsp == null || rsp.isEmpty()) {
                    update();
                    uploadAvatarEnd(false);
                } else
                    uploadAvatarEnd(true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                uploadAvatarEnd(true);
            }
        });

        // The waiting window opens after the request is issued and is closed in uploadAvatarEnd on
        // every outcome.
        mWaitingWindow.open(this, getString(R.string.slib_please_wait));
    }

    /**
     * Closes the waiting window and shows a colored success or failure tip on mTipView.
     */
    private void uploadAvatarEnd(boolean failed) {
        mWaitingWindow.close();

        int color;
        String tip;
        if (failed) {
            color = ContextCompat.getColor(this, R.color.colorFailed);
            tip = getString(R.string.slib_upload_avatar_failed);
        } else {
            color = ContextCompat.getColor(this, R.color.colorSucceeded);
            tip = getString(R.string.slib_upload_avatar_succeeded);
        }

        mTipView.setTextColor(color);
        mTipView.setText(tip);
        mTipView.show(1, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_aia_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_acc_info);

        // An empty stored account ends the screen before any listener or membership view is set
        // up.
        mUserAcc.load();
        ViewGroup rootView = findViewById(R.id.slib_aia_lay_frame);
        mWaitingWindow = new SWaitingWindow(rootView, 1);
        mTipView = findViewById(R.id.slib_aia_stv_avatar);

        updateInfo();

        if (mUserAcc.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_aia_sib_back).setOnClickListener(v -> finish());

        // Avatar, nickname and gender rows are editable only when their isSi check is false.
        findViewById(R.id.slib_aia_lay_avatar).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiAvatar())
                setAvatar();
        });

        findViewById(R.id.slib_aia_lay_nickname).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiUname())
                setNickname();
        });

        findViewById(R.id.slib_aia_lay_gender).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiGender())
                setGender();
        });

        findViewById(R.id.slib_aia_lay_birthday).setOnClickListener(v -> setBirthday());

        findViewById(R.id.slib_aia_lay_signature).setOnClickListener(v -> setSignature());

        findViewById(R.id.slib_aia_lay_security_center).setOnClickListener(v -> enterSecurityCenter());

        findViewById(R.id.slib_aia_stb_logout).setOnClickListener(v -> logout());

        // The membership bar is wired last. On the early-finish path ambInit never runs, which is
        // why ambCloseBubble checks mMib for null before onDestroy uses it.
        ambInit();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        // Cancelling the pending logout callback keeps finish from being posted to an activity
        // that is already being destroyed.
        ambCloseBubble();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        log("onPause");

        super.onPause();

        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        // mTipView is set in onCreate before the early-finish check, so it exists even when the
        // screen closes straight away.
        mTipView.release();
    }

    @Override
    public void onResume() {
        log("onResume");

        super.onResume();

        // Redrawing on every resume picks up changes saved by the editor screens and dialogs that
        // were opened from here.
        update();
    }

    public void selectImage() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_OK && data != null) {
                data.getData();
            }
        });
    }
}
