/*
 * Caches an int status per depoch for a main data set under sub id 0 and at most one sub data set,
 * loading ranges through a registered asynchronous callback. prepare clears a set and loads a
 * window from 62 before to 93 after the month begin, and marks the set ready when that load
 * reports back. setUpdateCallback must be called first, or nothing loads and no set becomes ready.
 * get returns the cached value at once and, through doCheck, starts loading any uncached tail of
 * that month; update refreshes one depoch synchronously.
 */
package com.velsadex.slib.calendar;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;

public class SStatusController {
    private static final String TAG = "SStatusController";
    private static final boolean DEBUG = false;

    /**
     * Length of the window that get asks doCheck to cover from the month begin.
     */
    public static final int POOL_SPAN = 31;
    /**
     * The empty value is shared by all data sets and replaced by prepare(depoch, emptyValue).
     */
    public static final int DEF_EMPTY_VALUE = -1;

    private static SStatusController sInstance;

    public interface UpdateResCallback {
        void onDone(SparseIntArray statusPool);
    }

    public interface AsyncUpdateCallback {
        void update(int subId, int beginDepoch, int endDepoch, UpdateResCallback callback);
    }

    public interface SyncDoUpdateCallback {
        SparseIntArray doUpdate(SDbQuery query, int subId, int beginDepoch, int endDepoch);
    }

    public interface ActionCallback extends SDCBase.ActionCallback {
    }

    private int mEmptyValue = DEF_EMPTY_VALUE;

    public static class DataSet {
        /**
         * Filled by handleResult; an entry holding the empty value still counts as loaded.
         */
        final SparseIntArray statusPool;
        boolean ready;
        /**
         * Begin of the last window doCheck handled, so repeated get calls for the same month do
         * not rescan it.
         */
        int lastBegin;

        public DataSet() {
            ready = false;
            lastBegin = STimestamp.depNull();
            statusPool = new SparseIntArray();
            statusPool.clear();
        }
    }

    /**
     * The only sub id with a data set; 0 means none has been prepared.
     */
    private int mSubId;

    private final SparseArray<DataSet> mDataSetMap;

    private AsyncUpdateCallback mAsyncUpdateCallback;
    private SyncDoUpdateCallback mSyncDoUpdateCallback;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private SStatusController() {
        mDataSetMap = new SparseArray<>();
    }

    /**
     * Does nothing until the set is ready, and skips a window that was already checked. Otherwise
     * it loads from the first missing depoch to the window end.
     */
    private void doCheck(int subId, int monthBeginDepoch, int monthEndDepoch, SDCBase.ActionCallback callback) {
        if (STimestamp.isDepNull(monthBeginDepoch) || STimestamp.isDepNull(monthEndDepoch)) {
            return;
        }

        DataSet ds = mDataSetMap.get(subId);
        if ((ds == null) || !ds.ready || (!STimestamp.isDepNull(ds.lastBegin) && (ds.lastBegin == monthBeginDepoch))) {
            return;
        }
        ds.lastBegin = monthBeginDepoch;
        int begin = STimestamp.depNull();
        // For a window 100..131 with 100..119 cached, begin becomes 120 and load covers 120 up to
        // 131, excluding 131.
        for (int d = monthBeginDepoch; d < monthEndDepoch; d++) {
            if (ds.statusPool.indexOfKey(d) < 0) {
                begin = d;
                break;
            }
        }

        if (STimestamp.isDepNull(begin)) { //Done
            return;
        }

        load(subId, begin, monthEndDepoch, callback);
    }

    private void doPrepare(int subId, int depoch, SDCBase.ActionCallback callback) {
        DataSet ds;
        if (mDataSetMap.indexOfKey(subId) >= 0) {
            ds = mDataSetMap.get(subId);
        } else {
            ds = new DataSet();
            mDataSetMap.put(subId, ds);
        }
        // Clearing and unready first makes doCheck ignore the set until the new wide load has
        // finished.
        ds.ready = false;
        ds.statusPool.clear();

        // A null depoch means the current one.
        final int monthBeginDepoch = STimestamp.getMonthBeginDepoch((STimestamp.isDepNull(depoch)) ?
                STimestamp.getDepoch() : depoch);
        load(subId, monthBeginDepoch - 62, monthBeginDepoch + 93, () -> {
            // Readiness is set only in the load callback, so a load that never reports back leaves
            // the set unready.
            ds.ready = true;
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Writes every depoch in the range, storing the empty value where results have none. Days
     * without a status therefore count as loaded and are not fetched again.
     */
    private void handleResult(SparseIntArray results, SparseIntArray target,
                                         int beginDepoch, int endDepoch) {
        if ((results == null) || (target == null)) {
            return;
        }
        if (STimestamp.isDepNull(beginDepoch) || STimestamp.isDepNull(endDepoch) || (endDepoch <= beginDepoch)) {
            return;
        }
        for (int d = beginDepoch; d < endDepoch; d++) {
            int status = results.get(d, mEmptyValue);
            target.put(d, status);
        }
    }

    /**
     * Silently skips the load when the set is gone or no async callback is registered; in that
     * case the callback is never called.
     */
    private void load(int subId, int beginDepoch, int endDepoch, SDCBase.ActionCallback callback) {
        DataSet ds = mDataSetMap.get(subId);
        if (ds == null) {
            return;
        }

        if (mAsyncUpdateCallback == null) {
            return;
        }

        // ds is captured now, so results still land in the set that requested them.
        mAsyncUpdateCallback.update(subId, beginDepoch, endDepoch, (statusPool) -> {
            handleResult(statusPool, ds.statusPool, beginDepoch, endDepoch);
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Lazily creates the shared instance.
     */
    public static SStatusController major() {
        if (sInstance == null) {
            sInstance = new SStatusController();
        }
        return sInstance;
    }

    public void check(int depoch, SDCBase.ActionCallback callback) {
        final DataSet ds = mDataSetMap.get(0);
        if (ds == null) {
            return;
        }
        // Clearing lastBegin forces doCheck to rescan, even for the same month.
        ds.lastBegin = STimestamp.depNull();

        final int monthBeginDepoch = STimestamp.getMonthBeginDepoch(depoch);
        doCheck(0, monthBeginDepoch - 62, monthBeginDepoch + 93, callback);
    }

    /**
     * The first call for a month may return the empty value while the missing depochs load.
     */
    public int get(int depoch) {
        if (STimestamp.isDepNull(depoch)) {
            return mEmptyValue;
        }
        final DataSet ds = mDataSetMap.get(0);
        if (ds == null) {
            return mEmptyValue;
        }
        final int status = ds.statusPool.get(depoch, mEmptyValue);
        final int monthBeginDepoch = STimestamp.getMonthBeginDepoch(depoch);
        doCheck(0, monthBeginDepoch, monthBeginDepoch + POOL_SPAN, null);
        return status;
    }

    public void prepare() {
        prepare(STimestamp.depNull());
    }

    public void setUpdateCallback(AsyncUpdateCallback asyncUpdateCallback, SyncDoUpdateCallback syncDoUpdateCallback) {
        mAsyncUpdateCallback = asyncUpdateCallback;
        mSyncDoUpdateCallback = syncDoUpdateCallback;
    }

    /**
     * Refreshes the main set, and then the current sub set, for one depoch only; the range is
     * depoch up to but not including depoch + 1.
     */
    public void update(SDbQuery dbQuery, int depoch) {
        final DataSet ds = mDataSetMap.get(0);
        if (ds == null) {
            return;
        }
        if (mSyncDoUpdateCallback == null) {
            return;
        }
        SparseIntArray res = mSyncDoUpdateCallback.doUpdate(dbQuery, 0, depoch, depoch + 1);
        handleResult(res, ds.statusPool, depoch, depoch + 1);
        if (mSubId > 0) {
            final DataSet ds1 = mDataSetMap.get(mSubId);
            if (ds1 == null) {
                return;
            }
            SparseIntArray res1 = mSyncDoUpdateCallback.doUpdate(dbQuery, mSubId, depoch, depoch + 1);
            handleResult(res1, ds1.statusPool, depoch, depoch + 1);
        }
    }

    public void prepare(int depoch) {
        prepare(depoch, DEF_EMPTY_VALUE);
    }

    public void prepare(int depoch, int emptyValue) {
        mEmptyValue = emptyValue;
        doPrepare(0, depoch, null);
    }

    /**
     * Only one sub set is kept: the previous sub id's data is dropped before the new one is
     * prepared.
     */
    public void prepare(int subId, int depoch, SDCBase.ActionCallback callback) {
        if (subId <= 0) {
            return;
        }
        if (mSubId > 0) {
            mDataSetMap.remove(mSubId);
        }
        mSubId = subId;
        doPrepare(subId, depoch, callback);
    }

    public void check(int subId, int depoch, SDCBase.ActionCallback callback) {
        if (subId <= 0) {
            return;
        }

        // A different sub id switches sets through prepare instead of checking, and the callback
        // is not passed on.
        if (subId != mSubId) {
            prepare(subId, depoch, null);
            return;
        }

        DataSet ds = mDataSetMap.get(subId);
        if (ds == null) {
            return;
        }
        ds.lastBegin = STimestamp.depNull();

        final int monthBeginDepoch = STimestamp.getMonthBeginDepoch(depoch);
        doCheck(subId, monthBeginDepoch - 62, monthBeginDepoch + 93, callback);
    }

    public int get(int subId, int depoch) {
        if (subId <= 0) {
            return mEmptyValue;
        }
        if (STimestamp.isDepNull(depoch)) {
            return mEmptyValue;
        }

        // Requesting another sub id returns the empty value and starts preparing that sub id, so
        // the next calls read its data once it has loaded.
        if (subId != mSubId) {
            final int code = mEmptyValue;
            prepare(subId, depoch, null);
            return code;
        }

        final DataSet ds = mDataSetMap.get(subId);
        if (ds == null) {
            return mEmptyValue;
        }

        final int status = ds.statusPool.get(depoch, mEmptyValue);
        final int monthBeginDepoch = STimestamp.getMonthBeginDepoch(depoch);
        doCheck(subId, monthBeginDepoch, monthBeginDepoch + POOL_SPAN, null);
        return status;
    }
}
