/*
 * Keeps a map from source image paths (absolute file paths or URI strings) to randomly named
 * copies in the app's local image directory, and resolves or creates those copies. The parse
 * methods look paths up synchronously and never copy anything. The copying runs on a background
 * HandlerThread. start posts a WorkerTask that, for each input path, reuses a copy whose file is
 * still present or makes a new copy and records it, then posts a copy of the results to
 * TaskHandler, which calls the abstract onResult. init needs to run before start, or the worker's
 * messages have no handler to reach and no result arrives. release cancels pending work and stops
 * the thread.
 */
package com.velsadex.slib.platform;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SLocalImagesTaskBase {
    private static final String TAG = "SLocalImagesTaskBase";
    private final static boolean DEBUG = false;

    final private static int MSG_COPY_STARTED = 1;
    final private static int MSG_COPY_FINISHED = 2;

    private final SDCBase mDc;
    private final SActivityBase mHost;

    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;
    private Runnable mWorkerTask;
    private List<String> mImgList;
    /**
     * Results of the latest worker run, one entry per input path in the same order; cleared at the
     * start of each run and filled on the worker thread.
     */
    private final List<String> mResList = new ArrayList<>();

    /**
     * Loaded from mDc.locImgLoad(). Each reader loads it lazily if it is still null, so the
     * lookups also work when init has not run.
     */
    private HashMap<String, String> mLocalImgs;
    private TaskHandler mTaskHandler;

    private boolean fileExists(final String path) {
        if (path == null) return false;
        File file = new File(path);
        return file.exists();
    }

    private String locImgPath(final String locImg) {
        return SFileManager.getLocalDirImagePath(mHost, locImg);
    }

    /**
     * Synchronized so that updates from the worker cannot interleave with each other or with the
     * synchronized parse methods. Updates the in-memory map first, then passes the same pair to
     * mDc so the mapping is kept past this instance.
     */
    private synchronized void locImgUpdate(final String path, final String locImg) {
        if (mLocalImgs == null) {
            mLocalImgs = mDc.locImgLoad();
        }
        mLocalImgs.put(path, locImg);
        mDc.locImgUpdate(path, locImg);
    }

    public SLocalImagesTaskBase(final SActivityBase host, final SDCBase dc) {
        mHost = host;
        mDc = dc;
    }

    public abstract void onResult(List<String> list);

    public void init() {
        log("init");
        mTaskHandler = new TaskHandler(this);

        mLocalImgs = mDc.locImgLoad();
    }

    /**
     * Returns the full local path only when a mapping exists and its file is still on disk. A
     * missing mapping or a deleted copy gives null, and so does a null or empty img, because path
     * stays null.
     */
    public synchronized String parse(final String img) {
        String path = null;
        if ((img != null) && !img.isEmpty()) {
            if (mLocalImgs == null) {
                mLocalImgs = mDc.locImgLoad();
            }
            String locImg = mLocalImgs.get(img);
            log("parse: img " + img);
            log("parse: loc " + locImg);
            path = locImgPath(locImg);
            log("parse: path " + path);
            if ((locImg == null) || (!fileExists(path))) {
                return null;
            }
        }
        return path;
    }

    /**
     * If some image is not found, it will be filled in missing list.
     * @param list
     * @return missing list
     */
    public synchronized List<String> parse(List<String> list) {
        // Rewrites the given list in place: each found entry is replaced by its local path, and
        // each unresolved entry keeps its original value and is also added to the returned list.
        // For example, ["a", "b"] with only "a" mapped and present becomes [pathOfA, "b"] and
        // returns ["b"]. A null or empty list returns an empty list.
        List<String> missing = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                String img = list.get(i);
                if (mLocalImgs == null) {
                    mLocalImgs = mDc.locImgLoad();
                }
                String locImg = mLocalImgs.get(img);
                log("parse: img " + img);
                log("parse: loc " + locImg);
                String path = locImgPath(locImg);
                log("parse: path " + path);
                if ((locImg != null) && (fileExists(path))) {
                    list.set(i, path);
                } else {
                    missing.add(img);
                }
            }
        }
        return missing;
    }

    /**
     * Removes a task that has not started yet. quitSafely lets the looper finish messages already
     * due before it stops, so a run in progress can still complete and post its result.
     */
    public void release() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    /**
     * The list is kept by reference and is read later, on the worker thread, when the task runs.
     */
    public void start(List<String> list) {
        mImgList = list;
        start();
    }

    /**
     * The thread is created once and reused by later calls. removeCallbacks only drops a task that
     * is still waiting; a run that has already begun continues, so two runs can finish in sequence
     * and each delivers its own result.
     */
    private void start() {
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("scp");
            mWorkerThread.start();
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.postDelayed(mWorkerTask, 10);
    }

    /**
     * Holds the task weakly, so queued messages do not keep it alive; once it has been collected,
     * messages are dropped. MSG_COPY_STARTED reaches this handler but is not acted on.
     */
    public static class TaskHandler extends SHandler {
        private final WeakReference<SLocalImagesTaskBase> mRef;
        public TaskHandler(final SLocalImagesTaskBase ref) {
            mRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final SLocalImagesTaskBase ref = mRef.get();
            if (ref == null) return;

            // mResList is filled on the worker thread, which sends a copy of it with the finished
            // message, so a later run cannot change the list handed to onResult.
            if (msg.what == MSG_COPY_FINISHED) {
                log("=== MSG_COPY_FINISHED");
                ref.onResult((List<String>) msg.obj);
            }
        }
    };

    public static class WorkerTask implements Runnable {
        private final WeakReference<SLocalImagesTaskBase> mRef;

        public WorkerTask(final SLocalImagesTaskBase ref) {
            mRef = new WeakReference<>(ref);
        }

        /**
         * Returns the new file's name, not its full path, or null when the source is empty,
         * missing, or the copy returns a nonzero code. The loop draws 12-character random names
         * until one has no existing file.
         */
        private String fileCopy(final SLocalImagesTaskBase ref, final String path) {
            if ((path == null) || (path.isEmpty())) return null;

            String loc;
            String locPath;
            do {
                loc = SText.getRandomString(12);
                locPath = ref.locImgPath(loc);
            } while (ref.fileExists(locPath));

            // A path starting with "/" is treated as a file on disk and checked for existence
            // first; any other string is parsed as a Uri and read through the host.
            if (path.indexOf("/") == 0) {
                if (!ref.fileExists(path)) {
                    return null;
                }
                log("fileCopy: " + path);
                log("Copy File: " + locPath);
                int result = SFileManager.copyImage(locPath, path);
                if (result != 0) {
                    log("Copy Failed: " + result);
                    return null;
                }
            } else {
                Uri uri = Uri.parse(path);
                int result = SFileManager.copyImage(ref.mHost, locPath, uri);
                if (result != 0) {
                    log("Copy Failed: " + result);
                    return null;
                }
            }
            return loc;
        }

        /**
         * Always returns something for the result list: a present copy's name, a new copy's name,
         * or, if the copy fails, the original path unchanged. For example, "/a/x.jpg" mapped to a
         * name whose file exists returns that name. Callers must therefore tell names apart from
         * source paths.
         */
        private String job(final SLocalImagesTaskBase ref, final String path) {
            if (ref.mLocalImgs == null) {
                ref.mLocalImgs = ref.mDc.locImgLoad();
            }
            String loc = ref.mLocalImgs.get(path);
            if ((loc != null) && (ref.fileExists(ref.locImgPath(loc)))) {
                return loc;
            }

            loc = fileCopy(ref, path);
            if (loc != null) {
                ref.locImgUpdate(path, loc);
                return loc;
            }

            return path;
        }

        @Override
        public void run() {
            final SLocalImagesTaskBase ref = mRef.get();
            if (ref == null) return;

            log("WorkerTask Handling start");

            try {
                // Sent before any copying starts; a failure to send is only logged, so the copying
                // still runs.
                Message msg = Message.obtain(ref.mTaskHandler, MSG_COPY_STARTED, 0, 0);
                if (msg != null) {
                    msg.sendToTarget();
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            // Clearing first keeps entries from an earlier run out of this result.
            ref.mResList.clear();
            if (ref.mImgList != null) {
                for (String path : ref.mImgList) {
                    String ret = job(ref, path);
                    ref.mResList.add(ret);
                }
            }

            try {
                // The list sent with the message is a fresh ArrayList, so the next run's clear()
                // does not touch what onResult receives.
                Message msg = Message.obtain(ref.mTaskHandler, MSG_COPY_FINISHED, 0, 0, new ArrayList<>(ref.mResList));
                if (msg != null) {
                    msg.sendToTarget();
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            log("WorkerTask Handling end");
        }
    };

    private static void log(final String msg) {
        if (DEBUG) {
            android.util.Log.d(TAG, msg);
        }
    }
}
