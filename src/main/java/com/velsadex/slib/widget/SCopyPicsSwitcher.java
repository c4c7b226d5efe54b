/*
 * A two-sided image switcher that turns the stored copy-pictures setting on or off, but only after
 * the user confirms in a prompt window. A side change from the parent class is routed to an enable
 * or disable prompt. Confirming writes SConfigsBase and notifies the EventHandler, and enabling
 * then chains a second prompt that offers to start copying. Every close of the enable or disable
 * prompt calls update(), which resets the shown side from the stored setting, so a cancelled
 * change snaps back. setup() must supply a host first; until then a side change opens no prompt
 * and leaves the setting untouched.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

/**
 * Copy pictures widget.
 */
public final class SCopyPicsSwitcher extends SImageSwitcher {
    private static final String TAG = "SCopyPicsSwitcher";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public interface EventHandler {
        void onSwitchChanged(boolean isSwitchOn);
        void onDoCopyPicsRequired();
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;
    private SPromptWindow mPromptWindow;

    public SCopyPicsSwitcher(Context context) {
        this(context, null);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        /// change handler callbacks to be consistent with copy pic logic
        setOnSideChangedListener(isSideA -> toggleCopyPics(!isSideA));
    }

    /**
     * doEnable is true when the switcher lands on side B, matching update(), which shows side B
     * while needCopyPics() is true. Nothing happens without a host from setup().
     */
    private void toggleCopyPics(boolean doEnable) {
        if (mHost != null) {
            if (doEnable)
                askEnableCopyPics();
            else
                askDisableCopyPics();
        }
    }

    private void askEnableCopyPics() {
        // One window is created lazily and shared by all three prompts. Each prompt overwrites its
        // buttons and close callback, so only the most recently opened prompt's callback is live.
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(mHost);

        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                mHost.getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(result -> {
            // Result 1 is the first (ok) button; the ints given to setupButtons are styles. Any
            // other close, including a back press, leaves the setting alone.
            if (result == 1) {
                SConfigsBase.setCopyPics(true);
                if (mEventHandler != null) {
                    mEventHandler.onSwitchChanged(true);
                }
                // This runs inside the close callback and reopens the same window with a new
                // callback. The setting is saved and the handler notified before the start prompt
                // appears.
                askStartCopyPics();
            }
            // The setting is unchanged on cancel, so this flips the switcher back to the side that
            // matches it.
            update();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_copy_pic), mHost.getString(R.string.slib_copy_pic_hint));
    }

    private void askDisableCopyPics() {
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(mHost);

        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                mHost.getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(result -> {
            if (result == 1) {
                SConfigsBase.setCopyPics(false);
                if (mEventHandler != null) {
                    mEventHandler.onSwitchChanged(false);
                }
            }
            update();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_copy_pic_close), mHost.getString(R.string.slib_copy_pic_close_hint));
    }

    private void askStartCopyPics() {
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(mHost);

        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                mHost.getString(R.string.slib_cancel), 1);
        // There is no update() here because the setting was already saved by the enable prompt.
        // Only an ok press requests the copy.
        mPromptWindow.setOnWindowClosed(result -> {
            if (result == 1) {
                if (mEventHandler != null) {
                    mEventHandler.onDoCopyPicsRequired();
                }
            }
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_ask_start_copy_pic), null);
    }

    /**
     * Call this before the user can touch the switcher, because the prompts need the host for
     * strings and the window.
     */
    public void setup(SActivityBase host, EventHandler eventHandler) {
        mHost = host;
        mEventHandler = eventHandler;
    }

    /**
     * Side B means copying is on, side A means off.
     */
    public void update() {
        if (SConfigsBase.needCopyPics())
            setToSideB();
        else
            setToSideA();
    }

    /**
     * Returns true when it consumed the back press by closing an open prompt, so the caller should
     * skip its own back handling. Otherwise it returns false.
     */
    public boolean onBackPressed() {
        if ((mPromptWindow != null) && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }

        return false;
    }
}
