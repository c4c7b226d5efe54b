/*
 * Provides an abstract base for an app's database layer built on SDbQuery. A subclass describes
 * its schema through DbInfo, and initDb turns that into an SDbQuery whose create and upgrade
 * handlers build tables, seed rows, add indexes and apply per-version changes. Work runs through
 * SDataTask as optional check, work and done steps that all use the shared field mDb, which only
 * initDb sets, so tasks started before it has run see whatever mDb holds then. Static helpers read
 * typed values out of row maps. Other methods repair legacy epoch and image columns. Backup and
 * restore move each table as packets of JSON strings: a header describing the table, then rows
 * converted by subclass hooks.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.account.AccountTextBuilder;
import com.velsadex.slib.account.ExceptionText;
import com.velsadex.slib.activity.ActivityLogTextFormat;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.db.DbStringUtil;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the table names, version number and DbInfo. They may also override the
 * prepare, timestamp-column and row-JSON hooks, whose defaults do nothing or return null.
 */
public abstract class SDCBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDCBase";

    /**
     * Passed to SDataTask.id by prepareData, backup and restore. The query overloads that take no
     * job id pass 0.
     */
    protected static final int JOB_ID_PREPARE = 9001;
    protected static final int JOB_ID_BACKUP = 9002;
    protected static final int JOB_ID_RESTORE = 9003;

    /**
     * Describes either one table for onCreate or one change step for onUpgrade. The same csv text
     * goes to createTable, addTableColumn or renameTableColumn, depending on the flag.
     */
    public static class TableEntry {
        String name;
        String csv;

        /**
         * Only onUpgrade reads this, and it must not be null there because equals is called on it.
         * "!" creates the table, "+" adds a column, and any other value renames a column.
         */
        String flag;

        /**
         * Seeding happens only in onCreate, and only when columns is non-empty and valuesFunc is
         * set. Upgrade steps never seed rows.
         */
        String columns;
        TableData valuesFunc;

        public TableEntry(String name,
                          String csv) {
            this.name = name;
            this.csv = csv;

            // The default makes an upgrade step with this entry add a column.
            this.flag = "+";

            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name,
                          String csv,
                          String flag) {
            this.name = name;
            this.csv = csv;

            this.flag = flag;

            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name,
                          String csv,
                          String columns,
                          TableData valuesFunc) {
            this.name = name;
            this.csv = csv;

            this.flag = "+";

            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }

        public TableEntry(String name,
                          String csv,
                          String flag,
                          String columns,
                          TableData valuesFunc) {
            this.name = name;
            this.csv = csv;

            this.flag = flag;

            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }
    }

    /**
     * Called once per table during onCreate. A null or empty result means the table is created
     * without initial rows.
     */
    public interface TableData {
        String getTableData(String tableName);
    }

    public static class IndexEntry {
        String name;
        String table;
        String csv;

        public IndexEntry(String name,
                          String table,
                          String csv) {
            this.name = name;
            this.table = table;
            this.csv = csv;
        }
    }

    /**
     * updateTables[i] and updateIndexes[i] are applied on upgrade whenever the stored version is
     * at most i + 1. Null slots are skipped, so an array can leave gaps.
     */
    public static class DbInfo {
        String name;
        int ver;
        TableEntry[] tables;
        IndexEntry[] indexes;
        TableEntry[][] updateTables;
        IndexEntry[][] updateIndexes;

        public DbInfo(String name,
                      int ver,
                      TableEntry[] tables,
                      IndexEntry[] indexes,
                      TableEntry[][] updateTables,
                      IndexEntry[][] updateIndexes) {
            this.name = name;

            this.ver = ver;
            this.tables = tables;
            this.indexes = indexes;
            this.updateTables = updateTables;
            this.updateIndexes = updateIndexes;
        }
    }

    /**
     * Read inside each task lambda when the step runs, not when the task is queued. It stays null
     * until initDb succeeds.
     */
    private SDbQuery mDb;

    /**
     * isKnownTable checks restore headers against these names, so a table missing here can be
     * backed up but never restored or cleared.
     */
    public abstract String[] TABLE_NAMES();
    /**
     * Written into each backup header as ver. The version that drives onCreate and onUpgrade is
     * DbInfo.ver, a separate value.
     */
    public abstract int DB_VER_NUM();

    public abstract DbInfo getDbInfo();

    public static String decodeVal(String val) {
        if (val != null) {
            // Decoding runs in a fixed order. Each doubled backslash, paired from the left, is
            // first parked as a carriage return, which encodeVal always strips, so it cannot occur
            // in real data. Then each remaining \M becomes a comma and each \N a newline, and the
            // parked pairs are put back. Without the parking, an escaped backslash followed by a
            // literal M or N would be decoded, and one before an escaped comma or newline would
            // leave a backslash and a letter.
            val = val.replace("\\\\", "\r");
            val = val.replace("\\M", ",");
            val = val.replace("\\N", "\n");
            val = val.replace("\r", "\\\\");

            // Turns the doubled backslashes back into single ones. For example, encoded a\\b\Mc
            // becomes a\rb\Mc, then a\rb,c, then a\\b,c, and finally a\b,c.
            val = val.replace("\\\\", "\\");
        }
        return val;
    }

    /**
     * Backslashes are doubled before commas and newlines are replaced, so the backslashes inside
     * \M and \N are not doubled again. For example, x,y becomes x\My, and a\r\nb comes back from
     * decodeVal as a\nb. A null input passes through as null.
     */
    public static String encodeVal(String val) {
        if (val != null) {
            val = val.replace("\r", "");
            val = val.replace("\\", "\\\\");
            val = val.replace(",", "\\M");
            val = val.replace("\n", "\\N");
        }
        return val;
    }

    public final String[] tableNames() {
        return TABLE_NAMES();
    }

    /**
     * Table steps run before index steps in both handlers, so every index is created once the
     * tables it could refer to exist.
     */
    private SDbQuery getDbQuery(Context context, DbInfo dbInfo) {
        return new SDbQuery(context, dbInfo.name, dbInfo.ver, new SOnDbEventHandler() {
            @Override
            public void onCreate(final SDbQuery db) {
                Log.i("[DB]", dbInfo.name + " onCreate " + dbInfo.ver);
                if (dbInfo.tables != null) {
                    for (TableEntry entry : dbInfo.tables) {
                        if (entry != null) {
                            db.createTable(entry.name, entry.csv);
                            // All three conditions must hold. A table with columns but no
                            // valuesFunc, or the reverse, is created empty.
                            if (entry.columns != null && !entry.columns.isEmpty() && entry.valuesFunc != null) {
                                String data = entry.valuesFunc.getTableData(entry.name);
                                if (data != null && !data.isEmpty()) {
                                    db.initialData(entry.name, entry.columns, data);
                                }
                            }
                        }
                    }
                }

                if (dbInfo.indexes != null) {
                    for (IndexEntry entry : dbInfo.indexes) {
                        if (entry != null) {
                            db.createIndex(entry.name, entry.table, entry.csv);
                        }
                    }
                }
            }

            @Override
            public void onUpgrade(final SDbQuery db, final int oldVer, final int newVer) {
                Log.i("[DB]", dbInfo.name + " onUpgrade " + oldVer + " => " + newVer);

                if (dbInfo.updateTables != null) {
                    log("dbInfo.updateTables " + dbInfo.updateTables.length);
                    for (int ver = 0; ver < dbInfo.updateTables.length; ver++) {
                        if (dbInfo.updateTables[ver] == null) continue;
                        log("dbInfo.updateTables [" + ver + "] " + dbInfo.updateTables[ver].length);
                        // For example, upgrading from oldVer 2 skips slot 0 (2 <= 1 fails) and
                        // applies slots 1, 2 and so on, because 2 <= 2 and every later index
                        // passes too.
                        if (oldVer <= (ver + 1)) {
                            log("dbInfo.updateTables IN [" + ver + "] " + oldVer);
                            for (TableEntry entry : dbInfo.updateTables[ver]) {
                                if (entry != null) {
                                    if (entry.flag.equals("!")) {
                                        db.createTable(entry.name, entry.csv);
                                    } else if (entry.flag.equals("+")) {
                                        db.addTableColumn(entry.name, entry.csv);
                                    } else {
                                        // Any flag other than "!" or "+", including an empty
                                        // string, lands here. The csv is handed to
                                        // renameTableColumn unchanged.
                                        db.renameTableColumn(entry.name, entry.csv);
                                    }
                                }
                            }
                        }
                    }
                }

                if (dbInfo.updateIndexes != null) {
                    for (int ver = 0; ver < dbInfo.updateIndexes.length; ver++) {
                        if (dbInfo.updateIndexes[ver] == null) continue;
                        // Index slots use the same oldVer rule. They run only after every table
                        // slot has been applied, so an index may cover a column added in any slot.
                        if (oldVer <= (ver + 1)) {
                            for (IndexEntry entry : dbInfo.updateIndexes[ver]) {
                                if (entry != null) {
                                    db.createIndex(entry.name, entry.table, entry.csv);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A null context or a null DbInfo returns early and leaves mDb as it was.
     */
    public void initDb(Context context) {
        if (context == null) return;
        DbInfo dbInfo = getDbInfo();
        if (dbInfo != null) {
            mDb = getDbQuery(context, dbInfo);
        }
    }

    public interface QueryCallback {
        /**
         * getWithYouDays treats err 0 as success and reads data only then.
         */
        void onDone(int err, Object data);
    }

    public interface QueryTask {
        Object doQuery(SDbQuery db);
    }

    public interface CheckTask {
        /**
         * Returns a count. backup and restore always report 100 here.
         */
        int doQuery(SDbQuery db);
    }

    public interface CheckCallback {
        void onDone(boolean hasJob);
    }

    public interface BackupRestoreTask {
        Object doJob(SDbQuery db);
    }

    public interface BackupRestoreCallback {
        void onDone(int err, Object data);
    }

    /**
     * The short overloads pass no host, job id 0, an empty message tag and no check step. With a
     * null tag, no task logging happens.
     */
    public void query(QueryTask task, QueryCallback callback) {
        query(null, 0, "", null, task, callback, null);
    }

    public void query(final String tag, QueryTask task, QueryCallback callback) {
        query(null, 0, "", null, task, callback, tag);
    }

    public void query(SActivityBase host, String msgTag, CheckTask check, QueryTask work, QueryCallback done) {
        query(host, 0, msgTag, check, work, done, null);
    }

    public void query(SActivityBase host, int jobId, String msgTag, CheckTask check, QueryTask work, QueryCallback done) {
        query(host, jobId, msgTag, check, work, done, null);
    }

    /**
     * Each of check, work and done is added to the SDataTask chain only when it is non-null. The
     * prompt string records which were added and is used only in the start log line.
     */
    public void query(SActivityBase host, int jobId, String msgTag, CheckTask check, QueryTask work, QueryCallback done, String tag) {
        SDataTask task = SDataTask.db().id(jobId).msg(msgTag);
        String prompt = "";
        if (check != null) {
            prompt += " [check]";
            task = task.check(() -> {
                if (tag != null) {
                    log(DbStringUtil.concatenate("[tsk] --> ", tag, " checking..."));
                }
                // Uses mDb as it stands when the check runs, so an initDb call made after this
                // task was queued but before it runs is seen here.
                int result = check.doQuery(mDb);
                if (tag != null) {
                    log("[tsk] --> " + tag + " check done. count: " + result);
                }
                return result;
            });
        }
        if (work != null) {
            prompt += " [work]";
            task = task.work(() -> {
                log("[tsk] --> WORK IN " + work);
                if (tag != null) {
                    log(DbStringUtil.concatenate("[tsk] --> ", tag, " working..."));
                }
                Object data = work.doQuery(mDb);
                if (tag != null) {
                    log(DbStringUtil.concatenate("[tsk] --> ", tag, " work done."));
                }
                return data;
            });
        }
        if (done != null) {
            prompt += " [done]";
            // Adapts SDataTask's done signature to QueryCallback, forwarding err and data
            // unchanged.
            task = task.done((err, data) -> done.onDone(err, data));
        }
        if (tag != null) {
            log(AccountTextBuilder.concat("[tsk] --> ", tag + " START " + (host != null ? prompt + " [host]" : prompt)));
        }
        // Tag and host are both passed through, and either may be null.
        task.start(tag, host);
    }

    public void fixEpochData(SDbQuery db, String tbl, List<String> intCols, List<String> epochCols) {
        fixEpochData(db, tbl, intCols, epochCols, "id");
    }

    /**
     * Fills null epoch columns from legacy int columns, pairing them by position: epochCols[i] is
     * filled from intCols[i]. For example, if row id 7 has created 1500 and cre_at null, then with
     * intCols [created] and epochCols [cre_at], cre_at is set to ActivityLogTextFormat.format("",
     * 1500). If created were 0, cre_at would be set to STimestamp.NULL().
     */
    public void fixEpochData(SDbQuery db, String tbl, List<String> intCols, List<String> epochCols, String pkColName) {
        if (db == null) return;

        List<String> select = new ArrayList<>();
        select.add(pkColName);
        select.addAll(intCols);
        select.addAll(epochCols);
        SDbQuery.Query query = db.table(tbl);
        for (String epochCol : epochCols) {
            // Each epoch column adds an OR condition, so a row is selected when any listed column
            // is null. With an empty epochCols, no condition is added.
            query = query.orWhere(epochCol, "IS", null);
        }
        List<HashMap<String, String>> list = query.get(select);
        if (list != null) {
            for (HashMap<String, String> map : list) {
                String pk = mapGet(map, pkColName);
                // Updates are keyed by the primary key, so rows without one cannot be rewritten
                // and are skipped.
                if (pk.isEmpty()) continue;
                List<Integer> intList = new ArrayList<>();
                List<Long> epochList = new ArrayList<>();
                for (int i = 0; i < intCols.size(); i++) {
                    intList.add(mapGetInt(map, intCols.get(i)));
                }
                for (int i = 0; i < epochCols.size(); i++) {
                    // Missing or unparseable text reads as STimestamp.NULL(), so such columns are
                    // rewritten as well.
                    epochList.add(mapGetTime(map, epochCols.get(i)));
                }
                HashMap<String, String> values = new HashMap<>();
                for (int i = 0; i < epochCols.size(); i++) {
                    String colName = epochCols.get(i);
                    if (STimestamp.ISNULL(epochList.get(i))) {
                        // When epochCols is longer than intCols, the extra epoch columns have no
                        // source and stay null.
                        if (i < intList.size()) {
                            if (intList.get(i) > 0) {
                                values.put(colName, ActivityLogTextFormat.format("", intList.get(i)));
                            } else {
                                values.put(colName, "" + STimestamp.NULL());
                            }
                        }
                    }
                }
                // Rows where every listed epoch column already held a value are not written.
                if (!values.isEmpty()) {
                    db.table(tbl).where(pkColName, "=", pk).update(values);
                }
            }
        }
    }

    public int getFixEpochDataCount(SDbQuery db, String tbl, List<String> epochCols) {
        return getFixEpochDataCount(db, tbl, epochCols, "id");
    }

    /**
     * Counts the same rows that fixEpochData selects, with the same OR conditions, so the count
     * can serve as a CheckTask result for that repair.
     */
    public int getFixEpochDataCount(SDbQuery db, String tbl, List<String> epochCols, String pkColName) {
        if (db == null) return 0;
        SDbQuery.Query query = db.table(tbl);
        for (String epochCol : epochCols) {
            query = query.orWhere(epochCol, "IS", null);
        }
        int count = query.count(pkColName);
        log(ActivityLogTextFormat.format("getFixEpochDataCount ", count));
        return count;
    }

    public void fixImagesData(SDbQuery db, String tbl, String imagesCol) {
        fixImagesData(db, tbl, "id", imagesCol);
    }

    public void fixImgData(SDbQuery db, String tbl, String imgCol) {
        fixImgData(db, tbl, "id", imgCol);
    }

    /**
     * Targets rows whose images column contains a "/". Each entry is passed through
     * SImageManager.check, and an empty or null result is stored as "notexist". The column is then
     * rewritten as a JSON array. For example, a/b.jpg,c/d.jpg is split into two entries, and if
     * check returns x for the first and null for the second, the result is ["x","notexist"].
     */
    public void fixImagesData(SDbQuery db, String tbl, String pkColName, String imagesCol) {
        if (db == null || TextUtils.isEmpty(tbl) || TextUtils.isEmpty(imagesCol)) return;
        List<String> select = new ArrayList<>();
        select.add(pkColName);
        select.add(imagesCol);
        SDbQuery.Query query = db.table(tbl).where(imagesCol, "LIKE", "%/%");
        List<HashMap<String, String>> list = query.get(select);
        if (list != null) {
            Gson gson = new Gson();
            for (HashMap<String, String> map : list) {
                String pk = mapGet(map, pkColName);
                List<String> images = mapGetImages(map, imagesCol);
                // Skips rows with no key, and rows whose value parsed to no entries, such as
                // malformed JSON.
                if (pk.isEmpty() || images.isEmpty()) continue;
                String[] files = new String[images.size()];
                for (int i = 0; i < images.size(); i++) {
                    String fn = SImageManager.getInstance().check(images.get(i));
                    if (fn == null || fn.isEmpty()) {
                        fn = "notexist";
                    }
                    files[i] = fn;
                }
                String s = gson.toJson(files);
                HashMap<String, String> values = new HashMap<>();
                values.put(imagesCol, s);
                db.table(tbl).where(pkColName, "=", pk).update(values);
            }
        }
    }

    /**
     * Single-path form of fixImagesData. The stored value is the plain name that check returns, or
     * "notexist", with no JSON wrapping.
     */
    public void fixImgData(SDbQuery db, String tbl, String pkColName, String imgCol) {
        if (db == null || TextUtils.isEmpty(tbl) || TextUtils.isEmpty(imgCol)) return;
        List<String> select = new ArrayList<>();
        select.add(pkColName);
        select.add(imgCol);
        SDbQuery.Query query = db.table(tbl).where(imgCol, "LIKE", "%/%");
        List<HashMap<String, String>> list = query.get(select);
        if (list != null) {
            for (HashMap<String, String> map : list) {
                String pk = mapGet(map, pkColName);
                String img = mapGet(map, imgCol);
                if (pk.isEmpty() || img.isEmpty()) continue;
                String fn = SImageManager.getInstance().check(img);
                if (fn == null || fn.isEmpty()) {
                    fn = "notexist";
                }
                HashMap<String, String> values = new HashMap<>();
                values.put(imgCol, fn);
                db.table(tbl).where(pkColName, "=", pk).update(values);
            }
        }
    }

    public int getFixImagesDataCount(SDbQuery db, String tbl, String imagesCol) {
        if (db == null || TextUtils.isEmpty(tbl) || TextUtils.isEmpty(imagesCol)) return 0;
        SDbQuery.Query query = db.table(tbl).where(imagesCol, "LIKE", "%/%");
        // Counts distinct matching values rather than rows and returns 100 per value. For example,
        // 3 distinct path values give 300.
        int count = query.distinct().count(imagesCol);
        log(ActivityLogTextFormat.format("getFixImagesDataCount ", count));
        return count * 100;
    }

    public int getFixImgDataCount(SDbQuery db, String tbl, String imgCol) {
        // Runs the same LIKE "%/%" count, so a single-image column is counted the same way as a
        // list column.
        return getFixImagesDataCount(db, tbl, imgCol);
    }

    public long getDbFirstEpoch(SDbQuery db, String tbl) {
        return getDbFirstEpoch(db, tbl, "cre_at");
    }

    /**
     * Passes STimestamp.NULL() to minLong as the fallback. A null db or an empty table name
     * returns 0 instead, not STimestamp.NULL().
     */
    public long getDbFirstEpoch(SDbQuery db, String tbl, String creAtColName) {
        long firstEpoch = 0;
        if (db != null && !TextUtils.isEmpty(tbl)) {
            firstEpoch = db.table(tbl).minLong(creAtColName, STimestamp.NULL());
        }
        return firstEpoch;
    }

    public long getDbLastEpoch(SDbQuery db, String tbl) {
        return getDbLastEpoch(db, tbl, "cre_at");
    }

    public long getDbLastEpoch(SDbQuery db, String tbl, String creAtColName) {
        long lastEpoch = 0;
        if (db != null && !TextUtils.isEmpty(tbl)) {
            lastEpoch = db.table(tbl).maxLong(creAtColName, STimestamp.NULL());
        }
        return lastEpoch;
    }

    public interface GetWithYouDaysCallback {
        void onDone(int diff);
    }

    public void getWithYouDays(final String tbl, GetWithYouDaysCallback callback) {
        getWithYouDays(tbl, "cre_at", callback);
    }

    /**
     * Counts whole days from the later of the first record time and the configured initiate time,
     * up to now. The division by 86,400 means these epochs are in seconds. For example, with a
     * first record at 1,000,000, an initiate time of 0 and now at 1,259,200, the result is 259,200
     * / 86,400 = 3.
     */
    public void getWithYouDays(final String tbl, final String creAtColName, final GetWithYouDaysCallback callback) {
        query(db -> {
            long firstEpoch = getDbFirstEpoch(db, tbl, creAtColName);
            long initiateTime = SConfigsBase.getInitiateTime();
            if (initiateTime > firstEpoch) {
                firstEpoch = initiateTime;
            }
            long curEpoch = STimestamp.getCurEpoch();
            int withYouDays = 0;
            // If there are no records and the initiate time is not later than STimestamp.NULL(),
            // firstEpoch stays NULL and the result is 0.
            if (!STimestamp.ISNULL(firstEpoch)) {
                int diff = (int)((curEpoch - firstEpoch) / (24 * 3600L));
                // A clock earlier than the start time would give a negative value, which is
                // reported as 0.
                if (diff >= 0) {
                    withYouDays = diff;
                }
            }
            return withYouDays;
        }, (err, data) -> {
            // An error or a non-Integer result is reported as 0. The callback is still called in
            // both cases.
            int withYouDays = 0;
            if (err == 0 && data instanceof  Integer) {
                withYouDays = (int)data;
            }
            if (callback != null) {
                callback.onDone(withYouDays);
            }
        });
    }

    public interface ActionCallback {
        void onDone();
    }

    /**
     * Never returns null. A null map, a null key or an absent key all yield "".
     */
    public static String mapGet(HashMap<String, String> map, String key) {
        String value = "";
        if (map != null && key != null) {
            value = map.get(key);
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    public static boolean mapGetBool(HashMap<String, String> map, String key) {
        return mapGetBool(map, key, false);
    }

    /**
     * Boolean.parseBoolean does not throw. Any non-empty text other than "true" in any letter case
     * returns false, not defVal.
     */
    public static boolean mapGetBool(HashMap<String, String> map, String key, boolean defVal) {
        boolean val = defVal;
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = Boolean.parseBoolean(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        return val;
    }

    public static int mapGetColor(HashMap<String, String> map, String key) {
        return mapGetColor(map, key, 0);
    }

    /**
     * Only empty text, or text that SRecord.parseColor rejects with an exception, falls back to
     * defVal.
     */
    public static int mapGetColor(HashMap<String, String> map, String key, int defVal) {
        int val = defVal;
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = SRecord.parseColor(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        return val;
    }

    /**
     * Missing or non-integer text yields STimestamp.depNull() rather than 0.
     */
    public static int mapGetDepoch(HashMap<String, String> map, String key) {
        int val = STimestamp.depNull();
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = Integer.parseInt(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        return val;
    }

    public static int mapGetInt(HashMap<String, String> map, String key) {
        return mapGetInt(map, key, 0);
    }

    /**
     * Text such as "12.5" or an out-of-range number fails Integer.parseInt, and defVal is
     * returned.
     */
    public static int mapGetInt(HashMap<String, String> map, String key, int defVal) {
        int val = defVal;
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = Integer.parseInt(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        return val;
    }

    public static long mapGetLong(HashMap<String, String> map, String key) {
        return mapGetLong(map, key, 0);
    }

    public static long mapGetLong(HashMap<String, String> map, String key, long defVal) {
        long val = defVal;
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = Long.parseLong(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        return val;
    }

    /**
     * Missing or unparseable text yields STimestamp.NULL() rather than 0, so callers can test it
     * with STimestamp.ISNULL.
     */
    public static long mapGetTime(HashMap<String, String> map, String key) {
        long val = STimestamp.NULL();
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = Long.parseLong(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        return val;
    }

    public static long mapGetTime(HashMap<String, String> map, String key, String backKey) {
        long val = STimestamp.NULL();
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            try {
                val = Long.parseLong(text);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        }
        // Falls back to the int column under backKey. A value of 0 or less there, including a
        // missing or unparseable one, gives NULL. For example, an empty key column with backKey
        // holding "7" returns 7.
        if (STimestamp.ISNULL(val)) {
            val = mapGetInt(map, backKey);
            if (val <= 0) {
                val = STimestamp.NULL();
            }
        }
        return val;
    }

    public static List<String> mapGetImages(HashMap<String, String> map, String key) {
        List<String> val = new ArrayList<>();
        String text = mapGet(map, key);
        if (!text.isEmpty()) {
            String[] ss = null;
            // Text containing a quote or bracket is read as a JSON string array, and other text is
            // split at commas. For example, both ["a","b"] and a,b give [a, b]. String.split drops
            // trailing empty parts, so a,b, also gives [a, b].
            if (text.contains("\"") || text.contains("[") || text.contains("]")) {
                Gson gson = new Gson();
                try {
                    ss = gson.fromJson(text, String[].class);
                } catch (Exception e) {
                    log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                }
            } else {
                ss =  text.split(",");
            }
            // Malformed JSON leaves ss null, and the method returns an empty list.
            if (ss != null) {
                val.addAll(Arrays.asList(ss));
            }
        }
        return val;
    }

    public void prepareData(SActivityBase host, QueryCallback callback) {
        // The check step uses getPrepareDataCount and the work step runs doPrepareData, both under
        // JOB_ID_PREPARE with the tag "prepareData". With the defaults, the count is 0 and the
        // work does nothing.
        query(host, JOB_ID_PREPARE, "", this::getPrepareDataCount, db -> {doPrepareData(db); return null;}, callback, "prepareData");
    }

    public int getPrepareDataCount(SDbQuery db) {
        return 0;
    }

    public void doPrepareData(final SDbQuery db) {
    }

    //Do not override these
    public final void backup(SActivityBase host, String msgTag, BackupRestoreTask backup, BackupRestoreCallback callback) {
        // The check step always reports 100. A null backup job yields null data, and a null
        // callback means the result is dropped.
        query(host, JOB_ID_BACKUP, msgTag, db -> 100,
                db -> {
                    if (backup != null) {
                        return backup.doJob(db);
                    }
                    return null;
                },
                (err, data) -> {
                    if (callback != null) {
                        callback.onDone(err, data);
                    }
                },
                "backup");
    }

    /**
     * An index of 0 or less returns the table header followed by up to BACKUP_PACKET_SIZE rows
     * from offset 0. A positive index is one more than the row offset, so index 1001 returns rows
     * from offset 1000. A null db, a null context or an empty table name returns null rather than
     * an empty list.
     */
    public final List<String> getBackupPacket(Context context,
                                              SDbQuery db,
                                              String tbl,
                                              int index) {
        if (db == null || context == null || tbl == null || tbl.isEmpty()) {
            return null;
        }

        List<String> list = new ArrayList<>();
        int actIndex = index;
        if (actIndex <= 0) {
            long begin = STimestamp.NULL();
            long end = STimestamp.NULL();
            String creAtColName = colNameOfTimestamps(tbl);
            // Without a timestamp column, begin and end stay NULL in the header, which tells
            // restorePacket to clear the whole table instead of a range.
            if (creAtColName != null && !creAtColName.isEmpty()) {
                begin = db.table(tbl).minLong(creAtColName, STimestamp.NULL());
                end = db.table(tbl).maxLong(creAtColName, STimestamp.NULL());
            }
            list.add(makeTblInfoJson(context, tbl, DB_VER_NUM(), begin, end, creAtColName));
        } else {
            actIndex--;
        }
        Gson gson = new Gson();
        List<HashMap<String, String>> query = db.table(tbl).offset(actIndex).limit(BACKUP_PACKET_SIZE).get();
        if (query != null) {
            for (HashMap<String, String> map : query) {
                String json = getTblJson(tbl, map, gson);
                // Keeps one entry per row read even when getTblJson gives nothing, so the packet
                // length still matches the rows read.
                if (json == null || json.isEmpty()) {
                    json = "BADTBL";
                }
                list.add(json);
            }
        }
        return list;
    }

    public String makeTblInfoJson(Context context,
                                  String tbl,
                                  int ver,
                                  long begin,
                                  long end,
                                  String creAtColName) {
        // Gson serializes these six fields. invalidApp and restorePacket read them back through
        // getTblInfo, and pkg is this app's own package name.
        TblInfo tblInfo = new TblInfo();
        tblInfo.tbl = tbl;
        tblInfo.ver = ver;
        tblInfo.pkg = SAppInfo.getPackageName(context);
        tblInfo.begin = begin;
        tblInfo.end = end;
        tblInfo.creAtColName = creAtColName;
        Gson gson = new Gson();
        return gson.toJson(tblInfo);
    }

    public void onRestoreDone(Context context,
                              SDbQuery db,
                              String tbl) {

    }

    /**
     * Returns true for a missing header, an unparseable header, or a header from a different
     * package, so a backup made by another app is rejected.
     */
    public final boolean invalidApp(final Context context,
                                    final String tblInfoJson) {
        if (context == null || tblInfoJson == null || tblInfoJson.isEmpty()) {
            return true;
        }
        TblInfo tblInfo = getTblInfo(tblInfoJson);
        String pkg = SAppInfo.getPackageName(context);
        return tblInfo == null || tblInfo.pkg == null || !tblInfo.pkg.equals(pkg);
    }

    public final void restore(SActivityBase host, String msgTag, BackupRestoreTask restore, BackupRestoreCallback callback) {
        // Mirrors backup: the check step reports 100, and the supplied job runs under
        // JOB_ID_RESTORE with the tag "restore".
        query(host, JOB_ID_RESTORE, msgTag, db -> 100,
                db -> {
                    if (restore != null) {
                        return restore.doJob(db);
                    }
                    return null;
                },
                (err, data) -> {
                    if (callback != null) {
                        callback.onDone(err, data);
                    }
                },
                "restore");
    }

    /**
     * Calls onRestoreDone only when the header parses and names a table listed in TABLE_NAMES.
     */
    public final void restoreDone(Context context,
                                  SDbQuery db,
                                  String tblInfoJson) {
        if (context == null || db == null ||
                tblInfoJson == null || tblInfoJson.isEmpty()) {
            return;
        }

        TblInfo tblInfo = getTblInfo(tblInfoJson);
        if (tblInfo != null && !tblInfo.isEmpty() && isKnownTable(tblInfo.tbl)) {
            onRestoreDone(context, db, tblInfo.tbl);
        }
    }

    /**
     * A null jsonList clears the rows covered by the header. A non-null list inserts the decoded
     * rows.
     */
    public final void restorePacket(SDbQuery db,
                                    String tblInfoJson,
                                    List<String> jsonList) {
        if (db == null ||
                tblInfoJson == null || tblInfoJson.isEmpty()) {
            return;
        }

        TblInfo tblInfo = getTblInfo(tblInfoJson);
        // Headers naming a table outside TABLE_NAMES are ignored, so this method only changes
        // listed tables.
        if (tblInfo == null || tblInfo.isEmpty() || !isKnownTable(tblInfo.tbl)) return;
        if (jsonList == null) {
            // With no range recorded in the header, every row of the table is removed.
            if (STimestamp.ISNULL(tblInfo.begin) && STimestamp.ISNULL(tblInfo.end)) {
                db.table(tblInfo.tbl).clearAll();
            } else {
                String creAtColName = "cre_at";
                // The header's column name is used only if it equals the name colNameOfTimestamps
                // gives for the table now. Otherwise "cre_at" is used for the range.
                if (tblInfo.creAtColName != null && !tblInfo.creAtColName.isEmpty()
                        && tblInfo.creAtColName.equals(colNameOfTimestamps(tblInfo.tbl))) {
                    creAtColName = tblInfo.creAtColName;
                }
                // Deletes rows whose timestamp falls in the inclusive range from begin to end that
                // the backup recorded.
                db.table(tblInfo.tbl)
                        .where(creAtColName, ">=", tblInfo.begin + "")
                        .where(creAtColName, "<=", tblInfo.end + "")
                        .delete();
            }
        } else {
            Gson gson = new Gson();
            List<HashMap<String, String>> tObjList = new ArrayList<>();
            for (String json : jsonList) {
                HashMap<String, String> tObj = getTblItem(tblInfo.tbl, json, gson);
                // Rows that getTblItem cannot decode are skipped. The rest are inserted in one
                // call.
                if (tObj != null) {
                    tObjList.add(tObj);
                }
            }
            db.table(tblInfo.tbl).insert(tObjList);
        }
    }

    /**
     * The number of rows getBackupPacket reads per call.
     */
    private static final int BACKUP_PACKET_SIZE = 1000;

    /**
     * Matching is exact and case-sensitive against the names TABLE_NAMES returns.
     */
    private boolean isKnownTable(String tbl) {
        String[] names = tableNames();
        if (tbl == null || names == null) return false;
        for (String name : names) {
            if (tbl.equals(name)) return true;
        }
        return false;
    }

    public static class TblInfo {
        String tbl;
        int ver;
        String pkg;
        /**
         * These initializers run when Gson builds the object, so a header missing begin or end
         * reads them as NULL.
         */
        long begin = STimestamp.NULL();
        long end = STimestamp.NULL();
        String creAtColName;

        public boolean isEmpty() {
            return tbl == null || tbl.isEmpty();
        }
    }

    /**
     * Returning null leaves backups without a time range, so restoring them clears the whole
     * table.
     */
    public String colNameOfTimestamps(String tbl) {
        return null;
    }

    /**
     * Returning null makes every backed-up row "BADTBL".
     */
    public String getTblJson(String tbl, HashMap<String, String> tObj, Gson gson) {
        return null;
    }

    /**
     * Returning null makes restorePacket insert an empty list.
     */
    public HashMap<String, String> getTblItem(String tbl, String json, Gson gson) {
        return null;
    }

    /**
     * Malformed JSON is logged and returns null, which every caller treats as an invalid header.
     */
    public TblInfo getTblInfo(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, TblInfo.class);
        } catch (Exception e) {
            log(ExceptionText.format(e, new StringBuilder("Exception: ")));
        }
        return null;
    }

    /**
     * With DEBUG false this never writes. Callers still build their message strings before calling
     * it.
     */
    private static void log(String msg) {
        if (DEBUG) {
            if (msg == null)
                Log.e(TAG, msg);
            else
                Log.d(TAG, msg);
        }
    }
}
