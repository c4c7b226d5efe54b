/*
 * Shows the user's period duration, cycle length and period-notification switch, and sends any
 * change to Params for upload. Each editor (one of two number-picker dialogs, or the switcher)
 * stores the new value in Configs, refreshes its own label and calls uploadParams. uploadParams
 * waits one second and then runs mRunnableUploadParams, so several quick edits lead to one upload.
 * A cycle edit also sets mCycleChanged, so that delayed run rebuilds DataController's notify items
 * before it uploads. init() wires the listeners, and update() reloads login state and all three
 * displays from the stored values.
 */
package com.pridator.period;

import android.content.Intent;
import android.widget.TextView;

import com.velsadex.slib.account.SLogin;
import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPwdProtSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;

public class PageMe extends SPageFragmentBase {
    private static final String TAG = "PageMe";
    private static final boolean DEBUG = false;

    /**
     * Holds the pending delayed upload, or null when none is waiting; the runnable resets it when
     * it fires.
     */
    private SHandler mHandler;
    /**
     * Set only by the cycle dialog and reset by the runnable, so notify items are rebuilt at most
     * once per upload, and only after a cycle edit.
     */
    private boolean mCycleChanged = false;

    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            // Cleared before the host check, so a run that returns early still counts as no longer
            // pending.
            mHandler = null;

            // With no host the upload is skipped and mCycleChanged stays set, so the next upload
            // that does run still rebuilds the notify items.
            MainActivity host = (MainActivity)getHost();
            if (host == null) {
                return;
            }

            if (mCycleChanged) {
                mCycleChanged = false;
                DataController.major(host).makeNotifyItems();
            }

            Params.current().upload();
        }
    };

    @Override
    public String name() {
        return TAG;
    }

    public PageMe() {
        super(R.layout.page_me);
    }

    @Override
    protected void init() {
        log("init");

        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }

        host.rdmRegister(R.id.rdtv_me_setting);
        SRedDotTextView redDotTextView = findViewById(R.id.rdtv_me_setting);
        redDotTextView.setText(getString(R.string.more_settings), 13, R.color.colorSettingText);

        // The login result is passed to Params.current().onUpdated together with the host.
        SLogin.init(this, R.drawable.img_def_avatar,
                success -> Params.current().onUpdated(host, success));

        findViewById(R.id.lay_me_duration).setOnClickListener(view -> openDurationDialog());

        findViewById(R.id.lay_me_cycle).setOnClickListener(view -> openCycleDialog());

        SImageSwitcher switcher = findViewById(R.id.sis_me_period_notify);
        // Side A means notifications off. Moving to side B first turns on the app's system
        // notifications if they are off, then stores the flag. updateNotify then sets the switch
        // side again from both settings.
        switcher.setOnSideChangedListener(sideA -> {
            if (sideA) {
                Configs.setNotifyPeriod(false);
            } else {
                if (!SNotification.isEnabled(host)) {
                    SNotification.setEnabled(host, true);
                }

                Configs.setNotifyPeriod(true);
            }

            updateNotify();
            uploadParams();
        });

        SPwdProtSwitcher pwdProtSwitcher = findViewById(R.id.pps_me_password_protection);
        pwdProtSwitcher.setHost(host, null);
        pwdProtSwitcher.update();

        findViewById(R.id.lay_me_setting).setOnClickListener(view ->
                host.startActivity(new Intent(host, SettingsActivity.class)));
    }

    @Override
    public void update() {
        log("update");

        // Runs each time the page is refreshed, so the labels always reflect what Configs
        // currently stores.
        SLogin.onResume((MainActivity)getHost());

        updateDuration();

        updateCycle();

        updateNotify();
    }

    // Debounces uploads: only the last change within a second is uploaded
    private void uploadParams() {
        // Cancels any upload still waiting, so only the newest edit's timer survives. For example,
        // edits at 0 s, 0.4 s and 0.8 s produce a single upload at about 1.8 s.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    private void updateDuration() {
        TextView valueText = findViewById(R.id.tv_me_duration);
        valueText.setText(Configs.getPeriodDuration() + " " +
                getString(R.string.days));
    }

    private void openDurationDialog() {
        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }

        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.period_duration);
        // The picker offers 2 to 14 days inclusive and opens on the stored duration.
        info.minValue = 2;
        info.maxValue = 14;
        info.value = Configs.getPeriodDuration();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {
                // The value is stored first, so the cleared calendar records, the upload and the
                // refreshed label all see the new duration.
                Configs.setPeriodDuration(newVal);
                DataController.major(host).clearCalendarRecords();
                uploadParams();
                updateDuration();
            }

            @Override
            public String getDisplayValue(int value) {
                // Builds the label for each picker entry; for example, 5 becomes "5 " followed by
                // the days string.
                if (value == 1) {
                    return value + " " + getString(R.string.day);
                } else {
                    return value + " " + getString(R.string.days);
                }
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };

        SNumberPickerDlg.showDialog(host, info);
    }

    private void updateCycle() {
        TextView valueText = findViewById(R.id.tv_me_cycle);
        valueText.setText(Configs.getPeriodCycle() + " " +
                getString(R.string.days));
    }

    private void openCycleDialog() {
        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }

        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.period_cycle);
        // Cycle length is picked between 15 and 99 days inclusive.
        info.minValue = 15;
        info.maxValue = 99;
        info.value = Configs.getPeriodCycle();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {
                Configs.setPeriodCycle(newVal);
                DataController.major(host).clearCalendarRecords();
                // Unlike a duration edit, a cycle edit asks the delayed upload to rebuild the
                // notify items first.
                mCycleChanged = true;
                uploadParams();
                updateCycle();
            }

            @Override
            public String getDisplayValue(int value) {
                if (value == 1) {
                    return value + " " + getString(R.string.day);
                } else {
                    return value + " " + getString(R.string.days);
                }
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };

        SNumberPickerDlg.showDialog(host, info);
    }

    private void updateNotify() {
        MainActivity host = (MainActivity)getHost();
        if (host == null) {
            return;
        }

        SImageSwitcher switcher =
                findViewById(R.id.sis_me_period_notify);

        // Side B is shown only when system notifications are enabled and the period-notify flag is
        // set. If the flag is set but notifications are off at system level, the switch shows side
        // A.
        if (SNotification.isEnabled(host) && Configs.needNotifyPeriod()) {
            switcher.setToSideB();
        } else {
            switcher.setToSideA();
        }
    }

    private static void log(String msg) {
    }
}
