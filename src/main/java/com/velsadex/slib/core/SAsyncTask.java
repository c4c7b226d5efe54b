package com.velsadex.slib.core;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a job on a background thread, then the optional done callback on the main thread.
 */
public class SAsyncTask {
    private static final String TAG = "SAsyncTask";

    /**
     * A cached pool makes a new thread whenever none is idle, so jobs may run in parallel and
     * finish in any order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public void submit(Runnable work, Runnable done) {
        sExecutor.execute(() -> {
            try {
                if (work != null) work.run();
            } catch (Exception e) {
                Log.e(TAG, "work failed: " + e);
            }
            if (done != null) new SHandler().post(done);
        });
    }
}
