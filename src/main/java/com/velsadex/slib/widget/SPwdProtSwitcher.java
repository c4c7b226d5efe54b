package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SConfigsBase;

/**
 * The password lock switch. Turning it on sets a password (after the stored one, if any, is
 * entered); turning it off asks for the stored password first. The switch then shows the stored
 * state, so a cancelled screen leaves it where it was.
 */
public class SPwdProtSwitcher extends SImageSwitcher {
    public interface EventHandler {
        void onSwitchChanged(boolean isSwitchOn);
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;

    public SPwdProtSwitcher(Context context) {
        this(context, null);
    }

    public SPwdProtSwitcher(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPwdProtSwitcher(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Leaving side A, off, means the user asked to turn the lock on.
        setOnSideChangedListener(isSideA -> toggle(!isSideA));
    }

    public void setHost(SActivityBase host, EventHandler eventHandler) {
        mHost = host;
        mEventHandler = eventHandler;
    }

    /**
     * Side B while the lock is on.
     */
    public void update() {
        // Shows on only when the flag is set and a password is stored; either alone shows off.
        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) setToSideB();
        else setToSideA();
    }

    private void toggle(boolean on) {
        // Without a host no password screen can open, so the switch goes back to the stored state.
        if (mHost == null) {
            update();
            return;
        }
        if (on) {
            SPasswordActivity.startSetPassword(mHost, (resultCode, data) -> onResult(resultCode, true));
        } else {
            SPasswordActivity.startSetCheckPassword(mHost, (resultCode, data) -> onResult(resultCode, false));
        }
    }

    private void onResult(int resultCode, boolean on) {
        if (resultCode == SActivityBase.RESULT_CODE_OK) {
            // Only an OK result changes the stored flag and tells the handler.
            SConfigsBase.setPasswordProtection(on);
            if (mEventHandler != null) mEventHandler.onSwitchChanged(on);
        }
        // Always runs, so a cancelled or failed screen undoes the switch's own flip.
        update();
    }
}
