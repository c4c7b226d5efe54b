/*
 * Decides, for one host activity, which red dots to show by comparing check timestamps stored in
 * SConfigsBase with fixed renew thresholds. Registrations sit in a SparseArray keyed either by a
 * feature code (bits above the low byte) or by a menu number (the low byte), and a menu entry also
 * carries a flags mask of feature codes. update(), also reached through onResume, walks the
 * entries. It sends each verdict to the entry's handler or, when there is none, to the
 * SRedDotTextView with the entry's view id in the host.
 */
package com.velsadex.slib.platform;

import android.util.SparseArray;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.ActivityLogTextFormat;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SRedDotTextView;

public class SRedDotManager {
    private static final String TAG = "SRedDotManager";
    private static final boolean DEBUG = false;

    /**
     * The low byte holds menu numbers 1 to 255 and feature codes use the bits above it, so the two
     * kinds of key never collide.
     */
    private static final int RED_DOT_MENU_MASK = 0x000000FF;
    public static final int RED_DOT_MENU_START = 0x00000001;
    public static final int RED_DOT_MENU_1 = 0x00000001;
    public static final int RED_DOT_MENU_2 = 0x00000002;
    public static final int RED_DOT_MENU_TAB = 0x000000C8;

    public static final int RED_DOT_CODE_FAQ = 0x00010000;
    public static final int RED_DOT_CODE_AUTH_WORK = 0x00020000;
    public static final int RED_DOT_CODE_BACKUP_RESTORE = 0x00040000;

    /**
     * A stored check time at or before a threshold means that feature's dot is shown.
     */
    private final static int FAQ_RENEW_EPOCH = 1591574400;

    private final static int AUTH_WORK_RENEW_EPOCH = 1638342000;

    private final static int BACKUP_RESTORE_RENEW_EPOCH = 1756308000;

    public static class Info {
        /**
         * The feature codes that a menu entry combines; 0 for direct feature registrations.
         */
        int flags;
        int resId;
        EventHandler handler;

        private Info() {
        }
    }

    private final SparseArray<Info> mRegList = new SparseArray<>();
    private final SActivityBase mHost;

    public interface EventHandler {
        void onUpdate(boolean needShow);
    }


    public SRedDotManager(SActivityBase hostActivity) {
        mHost = hostActivity;
    }

    private void onFaqResume(Info info) {
        boolean needShow = needFaqRdShown();
        setRedDot(info, needShow);
    }


    private void onAuthWorkResume(Info info) {
        boolean needShow = needAuthWorkRdShown();
        setRedDot(info, needShow);
    }

    private void onBackupRestoreResume(Info info) {
        boolean needShow = needBackupRestoreRdShown();
        setRedDot(info, needShow);
    }

    /**
     * Shows the menu's dot when any feature in its flags needs one; flags 0x30000 check FAQ and
     * auth-work and light the dot if either check passes.
     */
    private void onMenusResume(Info info) {
        boolean needShow = false;

        if ((info.flags & RED_DOT_CODE_FAQ) == RED_DOT_CODE_FAQ) {
            if (needFaqRdShown()) {
                log("option 1");
                needShow = true;
            }
        }
        if ((info.flags & RED_DOT_CODE_AUTH_WORK) == RED_DOT_CODE_AUTH_WORK) {
            if (needAuthWorkRdShown()) {
                log("option 2");
                needShow = true;
            }
        }
        if ((info.flags & RED_DOT_CODE_BACKUP_RESTORE) == RED_DOT_CODE_BACKUP_RESTORE) {
            if (needBackupRestoreRdShown()) {
                log("option 2");
                needShow = true;
            }
        }

        setRedDot(info, needShow);
    }

    public boolean needBackupRestoreRdShown() {
        long lastTimestamp = SConfigsBase.getBackupRestoreCheckTimestamp();
        return lastTimestamp <= BACKUP_RESTORE_RENEW_EPOCH;
    }

    private boolean needAuthWorkRdShown() {
        long lastTimestamp = SConfigsBase.getAuthWorkCheckTimestamp();
        return lastTimestamp <= AUTH_WORK_RENEW_EPOCH;
    }

    private boolean needFaqRdShown() {
        long lastTimestamp = SConfigsBase.getFaqCheckTimestamp();
        return lastTimestamp <= FAQ_RENEW_EPOCH;
    }

    /**
     * A handler takes precedence; otherwise the view with resId is looked up in the host and cast
     * to SRedDotTextView.
     */
    private void setRedDot(Info info, boolean show) {
        if (info == null) return;
        log("setRedDot");
        if (info.handler != null) {
            log("info.handler");
            info.handler.onUpdate(show);
        } else if (mHost != null && info.resId != 0 && mHost.findViewById(info.resId) != null) {
            log("v instanceof SRedDotTextView");
            ((SRedDotTextView)mHost.findViewById(info.resId)).setRedDot(show);
        }
    }

    /**
     * Stores the current epoch as the backup/restore check time, which the next update compares
     * with the threshold.
     */
    public void setBackupRestoreRdShown() {
        SConfigsBase.setBackupRestoreCheckTimestamp(STimestamp.getCurEpoch());
    }

    /**
     * SparseArray.put replaces any entry under the same key, so registering a key again keeps only
     * the latest flags, view and handler.
     */
    private void register(int key, int flags, int resId, EventHandler handler) {
        Info info = new Info();
        info.flags = flags;
        info.resId = resId;
        info.handler = handler;
        mRegList.put(key, info);
    }

    /**
     * Strips the menu byte, so 0x00010001 registers as 0x00010000; a code that ends up 0, or a
     * null handler, is ignored.
     */
    public void register(int code, EventHandler handler) {
        code &= ~RED_DOT_MENU_MASK;
        if (code == 0 || handler == null) return;
        register(code, 0, 0, handler);
    }

    public void register(int code, int resId) {
        code &= ~RED_DOT_MENU_MASK;
        if (code == 0 || resId == 0) return;
        register(code, 0, resId, null);
    }

    /**
     * menuNo keeps only its low byte, so 0x1FF becomes 0xFF, while code loses that byte; a zero
     * result for either is ignored.
     */
    public void registerMenu(int menuNo, int code, int resId) {
        menuNo &= RED_DOT_MENU_MASK;
        code &= ~RED_DOT_MENU_MASK;
        if (menuNo == 0 || code == 0) return;

        register(menuNo, code, resId, null);
    }

    public void registerMenu(int menuNo, int code, EventHandler handler) {
        menuNo &= RED_DOT_MENU_MASK;
        code &= ~RED_DOT_MENU_MASK;
        if (menuNo == 0 || code == 0) return;

        register(menuNo, code, 0, handler);
    }

    public void onResume() {
        log("onResume IN");
        update();
    }

    public void update() {
        log("update");
        Info info;
        for (int i = 0; i < mRegList.size(); i++) {
            int code = mRegList.keyAt(i);
            info = mRegList.valueAt(i);
            log(ActivityLogTextFormat.format("onResume check ==>> ", code));
            // A case matches only a key that equals a single feature code; a combined key like
            // 0x30000 falls to default, lies above the menu range and is skipped.
            switch (code) {
                case RED_DOT_CODE_FAQ:
                    onFaqResume(info);
                    break;
                case RED_DOT_CODE_AUTH_WORK:
                    onAuthWorkResume(info);
                    break;
                case RED_DOT_CODE_BACKUP_RESTORE:
                    onBackupRestoreResume(info);
                    break;
                default:
                    // Keys from 1 to 0xFF are menu entries, resolved through their flags mask.
                    if (code >= RED_DOT_MENU_START && code <= RED_DOT_MENU_MASK) {
                        log("RED_DOT_CODE_MENUs");
                        onMenusResume(info);
                    }
                    break;
            }
        }
    }

    private static void log(String msg) {
    }
}
