/*
 * Presents a six-digit numeric PIN pad and runs one of four password steps chosen by the request
 * extra: verifying the stored password, verifying before a change, entering a new one, and
 * repeating it. Changing a password chains instances: the verify step launches the entry step on
 * success, and the entry step launches the repeat step with the first entry as its target. When
 * the repeat matches, the entry step's callback stores the password, and each finished instance
 * passes its result code back up to its caller. Digits build up in mInput, check() compares them
 * with mTargetInput, and the dot views are animated one at a time, with a delayed error animation
 * that clears the entry on a mismatch.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SFindLocalPwdActivity;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.STextView;

import java.util.ArrayList;
import java.util.List;

public class SPasswordActivity extends SActivityBase implements SIgnoreResumeCheck, SAdController.SNoAds {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPasswordActivity";

    /**
     * Request codes carried in EXTRA_PASSWORD_REQUEST; they pick the title, the target and what a
     * successful check() does next.
     */
    private static final int REQUEST_CHECK_PASSWORD = 10010;
    private static final int REQUEST_CHECK_BEFORE_SET = 10011;
    private static final int REQUEST_SET_PASSWORD = 10012;
    private static final int REQUEST_REPEAT_PASSWORD = 10013;

    private static final String EXTRA_PASSWORD_REQUEST = "EXTRA_PASSWORD_REQUEST";
    private static final String EXTRA_PASSWORD_ONLY_CHECK = "EXTRA_PASSWORD_ONLY_CHECK";
    private static final String EXTRA_PASSWORD_INPUT = "EXTRA_PASSWORD_INPUT";

    /**
     * Six dot views, one per digit, matching the six-digit cap in inputDigit.
     */
    private static final int [] DOT_V_ID = {
            R.id.slib_pwa_dot_1,
            R.id.slib_pwa_dot_2,
            R.id.slib_pwa_dot_3,
            R.id.slib_pwa_dot_4,
            R.id.slib_pwa_dot_5,
            R.id.slib_pwa_dot_6,
    };

    private int mRequest;
    private String mTitle = "";
    private String mInput = "";
    /**
     * Value the entry must equal: the stored password for the two check requests, empty when
     * creating a password, and the first entry when repeating. An empty target accepts any entry.
     */
    private String mTargetInput = "";
    /**
     * When true, a successful check before set finishes with OK instead of moving on to entering a
     * new password.
     */
    private boolean mOnlyCheck = false;

    /**
     * Set while the error animation is pending or running; inputDigit ignores every key during
     * that time.
     */
    private boolean mErrorAnimPlaying = false;

    /**
     * The one animation in flight; each play method cancels it first, and its end listener sets it
     * back to null.
     */
    private AnimatorSet mAnimatorSet;
    private SHandler mHandler;
    /**
     * Starts the error animation once playErrorAnim's delay has passed, then drops the handler so
     * onPause has nothing left to remove.
     */
    private final Runnable mRunnable = () -> {
        if (mAnimatorSet != null) {
            mAnimatorSet.start();
            mHandler = null;
        }
    };

    private static void log(String msg) {}

    public static void startCheckPassword(SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_PASSWORD);
            activity.getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
            activity.startActivityForResult(intent, callback);
        }
    }

    /**
     * Verifies the stored password and then returns OK without changing it; the caller may be an
     * activity or a dialog, and any other object is ignored.
     */
    public static void startSetCheckPassword(Object object, SResultCallback callback) {
        if (!(object instanceof SActivityBase) && !(object instanceof SDialogBase)) return;
        if (object instanceof SActivityBase) {
            SActivityBase activity = (SActivityBase)object;
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, true);
            activity.startActivityForResult(intent, callback);
        } else {
            SDialogBase dialog = (SDialogBase) object;
            Intent intent = new Intent(dialog.getContext(), SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, true);
            dialog.startActivityForResult(intent, callback);
        }
    }

    /**
     * Same launch as startSetCheckPassword, but after a correct entry the instance chains into
     * entering and repeating a new password, and the caller gets the result of that whole chain.
     */
    public static void startSetPassword(Object object, SResultCallback callback) {
        if (!(object instanceof SActivityBase) && !(object instanceof SDialogBase)) return;
        if (object instanceof SActivityBase) {
            SActivityBase activity = (SActivityBase)object;
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, false);
            activity.startActivityForResult(intent, callback);
        } else {
            SDialogBase dialog = (SDialogBase) object;
            Intent intent = new Intent(dialog.getContext(), SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, false);
            dialog.startActivityForResult(intent, callback);
        }
    }

    /**
     * Opens the entry step directly, skipping verification of the current password.
     */
    public static void goSetPassword(SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_SET_PASSWORD);
            activity.startActivityForResult(intent, callback);
        }
    }

    /**
     * The callback runs in the entry-step instance: only an OK from the repeat step stores that
     * instance's mInput, the same string passed here as the repeat target, and closes it with OK.
     * Any other result leaves the entry screen open for another try.
     */
    private static void goRepeatPassword(SPasswordActivity activity, String input) {
        if (activity != null) {
            Intent intent = new Intent(activity, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_REPEAT_PASSWORD);
            intent.putExtra(EXTRA_PASSWORD_INPUT, input);
            activity.startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK) {
                    SConfigsBase.setPassword(activity.mInput);
                    activity.setResult(RESULT_CODE_OK);
                    activity.finish();
                }
            });
        }
    }

    /**
     * Without extras, mRequest stays 0 and the title and target keep their empty defaults.
     */
    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mRequest = bundle.getInt(EXTRA_PASSWORD_REQUEST, 0);
            mOnlyCheck = bundle.getBoolean(EXTRA_PASSWORD_ONLY_CHECK, false);

            // The default label falls through to the check case, so an unknown code gets the check
            // title and the stored password as target.
            switch (mRequest) {
                default:
                case REQUEST_CHECK_PASSWORD:
                case REQUEST_CHECK_BEFORE_SET:
                    mTitle = getString(R.string.slib_input_password);
                    mTargetInput = SConfigsBase.getPassword();
                    break;
                case REQUEST_SET_PASSWORD:
                    mTitle = getString(R.string.slib_create_password);
                    mTargetInput = "";
                    break;
                case REQUEST_REPEAT_PASSWORD:
                    mTitle = getString(R.string.slib_repeat_password);
                    mTargetInput = bundle.getString(EXTRA_PASSWORD_INPUT, "");
                    break;
            }
        }
    }

    /**
     * Submits the entry: a wrong one plays the error animation, a right one finishes or moves on
     * to the next step according to mRequest.
     */
    private void check() {
        // An empty entry is ignored unless there is no target and no new password is being
        // entered. With an empty target, as before a change with none stored, any input counts.
        if (!mInput.isEmpty() || (mTargetInput.isEmpty() && mRequest != REQUEST_SET_PASSWORD)) {
            // A short 50 ms pulse acknowledges the submit; a mismatch adds a 200 ms pulse on top.
            if (SConfigsBase.isPasswordVibrationOn()) SVibrate.vibrate(this, 50);
            if (!mTargetInput.isEmpty() && !mInput.equals(mTargetInput)) {
                if (SConfigsBase.isPasswordVibrationOn()) SVibrate.vibrate(this, 200);
                playErrorAnim();
            } else {
                switch (mRequest) {
                    case REQUEST_CHECK_PASSWORD:
                    case REQUEST_REPEAT_PASSWORD:
                        setResult(RESULT_CODE_OK);
                        finish();
                        break;
                    case REQUEST_CHECK_BEFORE_SET:
                        if (mOnlyCheck) {
                            setResult(RESULT_CODE_OK);
                            finish();
                        } else {
                            // The entry step's result, OK once a new password is saved, is
                            // forwarded unchanged as this instance's result.
                            SPasswordActivity.goSetPassword(this, (resultCode, data) -> {
                                setResult(resultCode);
                                finish();
                            });
                        }
                        break;
                    case REQUEST_SET_PASSWORD:
                        // Example: entering 1234 here opens the repeat step with target 1234,
                        // which passes only when 1234 is typed again.
                        SPasswordActivity.goRepeatPassword(this, mInput);
                        break;
                }
            }
        }
    }

    /**
     * A negative digit means delete. Example: with "123", digit 4 gives "1234" and grows dot 3,
     * while -1 gives "12" and shrinks dot 2. A seventh digit or a delete on an empty entry is
     * dropped, though the key vibration still fires.
     */
    private void inputDigit(int digit) {
        if (!mErrorAnimPlaying) {
            if (SConfigsBase.isPasswordVibrationOn()) SVibrate.vibrate(this, 50);
            if (digit < 0 && !mInput.isEmpty()) {
                mInput = mInput.substring(0, mInput.length() - 1);
                playExitAnim();
            } else if (digit >= 0 && digit <= 9 && mInput.length() < 6) {
                mInput = mInput + digit;
                playEnterAnim();
            }
        }
    }

    /**
     * Redraws all six dots without animation: a filled dot for each entered digit, the rest
     * hidden.
     */
    private void updateDots() {
        for (int i = 0; i < DOT_V_ID.length; ++i) {
            View v = findViewById(DOT_V_ID[i]);

            if (i < mInput.length()) {
                v.setBackgroundResource(R.drawable.xml_dot8_w);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Must be called after a digit is appended, since it animates the dot at index length - 1,
     * growing it from 10% to full size over 150 ms.
     */
    private void playEnterAnim() {
        if (mAnimatorSet != null) {
            // Cancelling notifies the old set's end listener, so a running exit animation hides
            // its dot here, before this same dot is made visible again.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        View v = findViewById(DOT_V_ID[mInput.length() - 1]);
        v.setBackgroundResource(R.drawable.xml_dot8_w);
        v.setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();

        List<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(v);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(0.1f, 1f);
        animators.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(v);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(0.1f, 1f);
        animators.add(objectAnimator);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorSet = null;
            }
        };
        mAnimatorSet.addListener(listenerAdapter);

        mAnimatorSet.playTogether(animators);

        mAnimatorSet.start();
    }

    /**
     * Turns every entered dot into an outline and shrinks them together, starting 300 ms later
     * through mHandler; when it ends the entry is cleared and the dots are redrawn, which also
     * releases the key lock.
     */
    private void playErrorAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // Set before the delay so keys pressed during the pause are ignored too.
        mErrorAnimPlaying = true;

        mAnimatorSet = new AnimatorSet();

        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < DOT_V_ID.length; ++i) {
            View v = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                v.setBackgroundResource(R.drawable.xml_circle8_w);
                v.setVisibility(View.VISIBLE);

                ObjectAnimator objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(v);
                objectAnimator.setPropertyName("scaleX");
                objectAnimator.setFloatValues(1f, 0.1f);
                animators.add(objectAnimator);
                objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(v);
                objectAnimator.setPropertyName("scaleY");
                objectAnimator.setFloatValues(1f, 0.1f);
                animators.add(objectAnimator);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorSet = null;
                mErrorAnimPlaying = false;

                mInput = "";
                updateDots();
            }
        };
        mAnimatorSet.addListener(listenerAdapter);

        mAnimatorSet.playTogether(animators);

        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * Must be called after the last digit is removed, so mInput.length() is the index of the dot
     * just cleared; the dot stays visible while shrinking and is hidden when the animation ends or
     * is cancelled.
     */
    private void playExitAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        View v = findViewById(DOT_V_ID[mInput.length()]);
        v.setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();

        List<Animator> animators = new ArrayList<>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(v);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(1f, 0.1f);
        animators.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(v);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(1f, 0.1f);
        animators.add(objectAnimator);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorSet = null;

                v.setVisibility(View.INVISIBLE);
            }
        };
        mAnimatorSet.addListener(listenerAdapter);

        mAnimatorSet.playTogether(animators);

        mAnimatorSet.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("PASS onCreate");
        super.onCreate(savedInstanceState);
        isPasswordActivity = true;

        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_password, 0);

        parseIntentExtra();

        // Back leaves a plain check with a different code than the pre-set, set and repeat steps.
        findViewById(R.id.slib_pwa_sib_back).setOnClickListener(v -> {
            if (mRequest == REQUEST_CHECK_PASSWORD) {
                setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            } else {
                setResult(RESULT_CODE_CLOSE);
            }
            finish();
        });
        findViewById(R.id.slib_pwa_sib_check).setOnClickListener(v -> check());

        findViewById(R.id.slib_pwa_stb_0).setOnClickListener(v -> inputDigit(0));
        findViewById(R.id.slib_pwa_stb_1).setOnClickListener(v -> inputDigit(1));
        findViewById(R.id.slib_pwa_stb_2).setOnClickListener(v -> inputDigit(2));
        findViewById(R.id.slib_pwa_stb_3).setOnClickListener(v -> inputDigit(3));
        findViewById(R.id.slib_pwa_stb_4).setOnClickListener(v -> inputDigit(4));
        findViewById(R.id.slib_pwa_stb_5).setOnClickListener(v -> inputDigit(5));
        findViewById(R.id.slib_pwa_stb_6).setOnClickListener(v -> inputDigit(6));
        findViewById(R.id.slib_pwa_stb_7).setOnClickListener(v -> inputDigit(7));
        findViewById(R.id.slib_pwa_stb_8).setOnClickListener(v -> inputDigit(8));
        findViewById(R.id.slib_pwa_stb_9).setOnClickListener(v -> inputDigit(9));

        STextView tvDel = findViewById(R.id.slib_pwa_stv_del);
        tvDel.setText(getString(R.string.slib_delete), 14f, 11f);
        tvDel.setOnClickListener(v -> inputDigit(-1));

        SImageSwitcher sisVib = findViewById(R.id.slib_pwa_sis_vib);
        sisVib.setOnSideChangedListener(isSideA -> {
            // The listener is told whether side A, the off side, shows; a short buzz confirms
            // turning vibration on.
            SConfigsBase.setPasswordVibrationOn(!isSideA);
            if (!isSideA) SVibrate.vibrate(this, 50);
        });
    }

    @Override
    public void onPause() {
        log("PASS onPause");
        super.onPause();

        // Stops a running animation and any pending delayed error start so neither runs while the
        // screen is hidden.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onResume() {
        log("PASS onResume");
        super.onResume();

        setupSystemBars(this, R.id.slib_pwa_lay_status_bar, 0);

        // The forgot-password link shows only for a plain check, and only when the current account
        // is neither empty nor without an email.
        View tvForget = findViewById(R.id.slib_pwa_stb_forget);
        if (mRequest == REQUEST_CHECK_PASSWORD) {
            if (SUsrAcc.current().isEmpty() || SUsrAcc.current().noEmail()) {
                tvForget.setVisibility(View.GONE);
            } else {
                tvForget.setVisibility(View.VISIBLE);
            }
            // Default results are set first, so leaving by the system back key or any other path
            // reports cancel or close unless a later step overrides it.
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
        } else {
            tvForget.setVisibility(View.GONE);
            setResult(RESULT_CODE_CLOSE);
        }
        tvForget.setOnClickListener(v -> SFindLocalPwdActivity.startActivityForResult(this));

        log(mTargetInput);
        // With no stored password, a plain check succeeds at once, and a check before set calls
        // check(), which accepts the empty entry and either finishes or moves on to entering a new
        // password.
        if (mTargetInput.isEmpty()) {
            if (mRequest == REQUEST_CHECK_PASSWORD) {
                setResult(RESULT_CODE_OK);
                finish();
            } else if (mRequest == REQUEST_CHECK_BEFORE_SET) {
                check();
            }
        }

        TextView tvTitle = findViewById(R.id.slib_pwa_tv_title);
        tvTitle.setText(mTitle);

        // Clears the key lock in case onPause stopped an error animation whose end listener never
        // ran.
        mErrorAnimPlaying = false;
        updateDots();

        SImageSwitcher sisVib = findViewById(R.id.slib_pwa_sis_vib);
        // Side B of the switch stands for vibration on, matching the listener set in onCreate.
        if (SConfigsBase.isPasswordVibrationOn()) {
            sisVib.setToSideB();
        } else {
            sisVib.setToSideA();
        }
    }

    @Override
    public boolean eligible() {
        return true;
    }
}
