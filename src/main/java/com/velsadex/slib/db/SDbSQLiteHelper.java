/*
 * Wraps SQLiteOpenHelper so callers can open one writable connection lazily, run statements with
 * exec, and read rows with query as lists of string maps, with the latest failure message kept for
 * getError. When SQLiteOpenHelper runs onCreate or onUpgrade, the helper stores the callback's
 * database and passes the SDbQuery to the event handler, which can build the schema through the
 * table, index and insert helpers. mAllowClose links the two paths. If the open started in open(),
 * exec or query, the callbacks leave the new connection open. Otherwise they close the helper once
 * the handler returns.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SDbSQLiteHelper extends SQLiteOpenHelper {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDbSQLiteHelper";

    public static final String ERROR_DB_CAN_NOT_OPEN = "Can NOT open database.";

    /**
     * Only handed to the event handler in onCreate and onUpgrade; this class does not read it
     * otherwise.
     */
    private final SDbQuery mDbQuery;
    private final SOnDbEventHandler mOnDbEventHandler;
    /**
     * Database given to the latest onCreate or onUpgrade; every schema helper below does nothing
     * while it is null, so they take effect only once one of those callbacks has run.
     */
    private SQLiteDatabase mDbInEvent;
    /**
     * Connection cached by open(); close resets it to null so the next open() fetches a fresh one.
     */
    private SQLiteDatabase mDb;
    /**
     * False while a database is being opened through open(), exec or query, which keeps onCreate
     * and onUpgrade from closing the helper mid-open.
     */
    private boolean mAllowClose;
    /**
     * Message of the latest failure from exec or query; successful calls leave it unchanged.
     */
    private String mLastError;

    public SDbSQLiteHelper(Context ctx, @NonNull SDbQuery dbQuery, @NonNull String dbName, int dbVersion,
                           @NonNull SOnDbEventHandler onDbEventHandler) {
        // The null factory makes SQLiteOpenHelper use its default cursor factory; the version
        // decides whether onCreate or onUpgrade runs on the first open.
        super(ctx, dbName, null, dbVersion);
        mDbQuery = dbQuery;
        mOnDbEventHandler = onDbEventHandler;
        mAllowClose = true;
    }

    static private void log(String msg) {
    }

    public void addTableColumn(@NonNull String tableName, @NonNull String columnDefinedPhases) {
        if (mDbInEvent != null) {
            if (tableName == null || columnDefinedPhases == null
                    || tableName.isEmpty() || columnDefinedPhases.isEmpty()) {
                return;
            }
            // For example "t" and "age INTEGER DEFAULT 0" give ALTER TABLE t ADD COLUMN age
            // INTEGER DEFAULT 0;.
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnDefinedPhases + ";";
            mDbInEvent.execSQL(sql);
        }
    }

    public void alterTableColumn(@NonNull String tableName, @NonNull String columnDefinedPhases) {
    }

    @Override
    public void close() {
        super.close();
        log("closed");
        // Clearing the cache after super.close makes the next open(), exec or query reopen the
        // database.
        if (mDb != null) {
            mDb = null;
        }
    }

    public void createIndex(@NonNull String indexName, @NonNull String tableName, @NonNull String columns) {
        if (mDbInEvent != null) {
            if (indexName == null || tableName == null || columns == null
                    || indexName.isEmpty() || tableName.isEmpty() || columns.isEmpty()) {
                return;
            }
            // For example "idx_t_a", "t" and "a, b" give CREATE INDEX idx_t_a ON t ( a, b );.
            String sql = "CREATE INDEX " + indexName + " ON " + tableName + " ( " + columns + " );";
            mDbInEvent.execSQL(sql);
        }
    }

    public void createTable(@NonNull String tableName, @NonNull String columns) {
        if (mDbInEvent != null) {
            // Only the table name is checked; columns is placed verbatim between the parentheses.
            if (tableName == null || tableName.isEmpty()) {
                return;
            }
            String sql = "CREATE TABLE " + tableName + " ( " + columns + " );";
            mDbInEvent.execSQL(sql);
        }
    }

    public void dropTable(@NonNull String tableName) {
        if (mDbInEvent != null) {
            if (tableName == null || tableName.isEmpty()) {
                return;
            }
            String sql = DbStringUtil.concatenate("DROP TABLE ", tableName, ";");
            mDbInEvent.execSQL(sql);
        }
    }

    public void dropTableColumn(@NonNull String tableName, @NonNull String columnName) {
    }

    public String exec(String sql) {
        // Cleared before open() so that, if this call triggers onCreate or onUpgrade, the new
        // connection stays open; it is set back right after.
        mAllowClose = false;
        if (open()) {
            mAllowClose = true;
            try {
                mDb.execSQL(sql);
                // An empty string signals success; any other return is the SQLException message,
                // also kept for getError.
                return "";
            } catch (SQLException e) {
                mLastError = e.getMessage();
                return mLastError;
            }
        } else {
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return mLastError;
        }
    }

    @Nullable
    public String getError() {
        return mLastError;
    }

    public void initialData(@NonNull String tableName, String initialColumns, String initialValues) {
        if (mDbInEvent != null) {
            if (tableName == null || tableName.isEmpty()
                    || initialValues == null || initialValues.isEmpty()) {
                return;
            }
            // For example "t", "a, b" and "(1, 2)" give INSERT INTO t (a, b) VALUES (1, 2);, while
            // empty or null columns drop the parenthesised list.
            String sql = "INSERT INTO " + tableName;
            if (initialColumns != null && !initialColumns.isEmpty()) {
                sql += " (" + initialColumns + ")";
            }
            sql += " VALUES " + initialValues + ";";
            mDbInEvent.execSQL(sql);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Exposes this callback's database to the schema helpers the handler reaches through
        // mDbQuery.
        mDbInEvent = db;
        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onCreate(mDbQuery);
        }
        // Only true when the database is opened other than through open(), which sets it false
        // first.
        if (mAllowClose) {
            log("close by onCreate");
            close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same hand-off as onCreate, with the old and new versions passed on unchanged.
        mDbInEvent = db;
        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onUpgrade(mDbQuery, oldVersion, newVersion);
        }
        if (mAllowClose) {
            log("close by onUpgrade");
            close();
        }
    }

    public boolean open() {
        // Opens only once; while mDb is set, later calls return true without touching mAllowClose.
        if (mDb == null) {
            // Cleared so that onCreate or onUpgrade does not close the helper while it opens.
            mAllowClose = false;
            mDb = getWritableDatabase();
        }
        // False only when getWritableDatabase leaves mDb null; its exceptions are not caught here.
        return mDb != null;
    }

    public List<HashMap<String, String>> query(String sql) {
        mAllowClose = false;
        if (open()) {
            Cursor cursor = null;
            try {
                List<HashMap<String, String>> rcv = new ArrayList<>();
                // Each row becomes a map from column name to the value read as a string; no rows
                // yields an empty list, and an SQLException yields null.
                cursor = mDb.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> v = new HashMap<>();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            // Two result columns with the same name leave one key, holding the
                            // later column's value.
                            v.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        rcv.add(v);
                    } while (cursor.moveToNext());
                }
                // mAllowClose is restored on every exit path, as in exec, so a later open by other
                // means lets the callbacks close again.
                mAllowClose = true;
                cursor.close();
                return rcv;
            } catch (SQLException e) {
                mAllowClose = true;
                if (cursor != null) {
                    cursor.close();
                }
                mLastError = e.getMessage();
                return null;
            }
        } else {
            mAllowClose = true;
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return null;
        }
    }

    public void renameTable(@NonNull String tableName, @NonNull String newTableName) {
        if (mDbInEvent != null) {
            if (tableName == null || newTableName == null
                    || tableName.isEmpty() || newTableName.isEmpty()) {
                return;
            }
            String sql = "ALTER TABLE " + tableName + " RENAME TO " + newTableName + ";";
            mDbInEvent.execSQL(sql);
        }
    }

    public void renameTableColumn(@NonNull String tableName, @NonNull String columnRenamedPhases) {
        if (mDbInEvent != null) {
            if (tableName == null || columnRenamedPhases == null
                    || tableName.isEmpty() || columnRenamedPhases.isEmpty()) {
                return;
            }
            // columnRenamedPhases carries both names, for example "t" and "a TO b" give ALTER
            // TABLE t RENAME COLUMN a TO b;.
            String sql = "ALTER TABLE " + tableName + " RENAME COLUMN " + columnRenamedPhases + ";";
            mDbInEvent.execSQL(sql);
        }
    }

    public void renameTableColumn(@NonNull String tableName,
                                  @NonNull String oldColumnName, @NonNull String newColumnName) {
        if (mDbInEvent != null) {
            if (tableName == null || oldColumnName == null || newColumnName == null
                    || tableName.isEmpty() || oldColumnName.isEmpty() || newColumnName.isEmpty()) {
                return;
            }
            // Builds the same statement from separate names, for example "t", "a" and "b" give
            // ALTER TABLE t RENAME COLUMN a TO b;.
            String sql = "ALTER TABLE " + tableName + " RENAME COLUMN " + oldColumnName + " TO " + newColumnName + ";";
            mDbInEvent.execSQL(sql);
        }
    }
}
