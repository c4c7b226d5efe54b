package com.velsadex.slib.platform;

import android.content.Context;

/**
 * The library's own database ("sdb"), shared by every screen; backups dump it before the app's
 * data. It has no tables of its own yet.
 */
public class SDataController extends SDCBase {
    private static final String DB_NAME = "slf.sdb";

    private static SDataController sInstance;

    private boolean mEnabled = false;

    private final DbInfo DB_INFO = new DbInfo(DB_NAME, DB_VER_NUM(),
            new TableEntry[] {}, new IndexEntry[] {}, null, null);

    private SDataController() {
    }

    public static synchronized SDataController major() {
        if (sInstance == null) sInstance = new SDataController();
        return sInstance;
    }

    /**
     * Opens the database on the first call; later calls do nothing.
     */
    public synchronized void enable(Context context) {
        if (mEnabled || context == null) return;
        initDb(context.getApplicationContext());
        mEnabled = true;
    }

    @Override
    public String[] TABLE_NAMES() {
        return new String[] {};
    }

    @Override
    public int DB_VER_NUM() {
        return 1;
    }

    @Override
    public DbInfo getDbInfo() {
        return DB_INFO;
    }
}
