package com.velsadex.slib.core;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background job built step by step: check (optional, counts the pending work), work (runs off
 * the main thread) and done (runs on the main thread with err 0, or -1 when check or work threw).
 * db() jobs all run on one worker thread, one after the other, because every database access goes
 * through the same helper. share() jobs run on their own worker.
 */
public class SDataTask {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDataTask";

    private static final int ERR_OK = 0;
    private static final int ERR_FAILED = -1;

    public interface CheckCallback {
        int check();
    }

    public interface WorkCallback {
        Object work();
    }

    public interface DoneCallback {
        void onDone(int err, Object data);
    }

    /**
     * One thread each: db jobs never overlap one another, and neither do share jobs, but a db job
     * and a share job can run at the same time.
     */
    private static final ExecutorService sDbExecutor = Executors.newSingleThreadExecutor();
    private static final ExecutorService sShareExecutor = Executors.newSingleThreadExecutor();

    private final ExecutorService mExecutor;
    private int mId;
    /**
     * Never null: msg stores null as "".
     */
    private String mMsg = "";
    private CheckCallback mCheck;
    private WorkCallback mWork;
    private DoneCallback mDone;

    private SDataTask(ExecutorService executor) {
        mExecutor = executor;
    }

    public static SDataTask db() {
        return new SDataTask(sDbExecutor);
    }

    public static SDataTask share() {
        return new SDataTask(sShareExecutor);
    }

    public SDataTask id(int id) {
        mId = id;
        return this;
    }

    public SDataTask msg(String msg) {
        mMsg = msg == null ? "" : msg;
        return this;
    }

    /**
     * Another name for msg; it only sets the text for the log.
     */
    public SDataTask show(String msg) {
        return msg(msg);
    }

    public SDataTask check(CheckCallback check) {
        mCheck = check;
        return this;
    }

    public SDataTask work(WorkCallback work) {
        mWork = work;
        return this;
    }

    public SDataTask done(DoneCallback done) {
        mDone = done;
        return this;
    }

    public void start(SActivityBase host) {
        start(null, host);
    }

    /**
     * The tag only names the job in the log, and the host may be null: no waiting window is
     * shown. The check count is only logged; work always runs.
     */
    public void start(String tag, SActivityBase host) {
        // Nothing runs on the calling thread; start returns at once.
        mExecutor.execute(() -> {
            int err = ERR_OK;
            Object data = null;
            try {
                // A throwing check skips work and reports -1.
                if (mCheck != null) {
                    int count = mCheck.check();
                    log("[" + tag + "] job " + mId + " " + mMsg + " pending: " + count);
                }
                if (mWork != null) data = mWork.work();
            } catch (Exception e) {
                Log.e(TAG, "[" + tag + "] job " + mId + " failed: " + e);
                err = ERR_FAILED;
            }
            // done gets null data when work is missing, returned null or threw; err tells the last
            // case apart from the others.
            if (mDone != null) {
                final int e = err;
                final Object d = data;
                // Posted, so done never runs on the worker thread.
                new SHandler().post(() -> mDone.onDone(e, d));
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
