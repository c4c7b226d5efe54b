package com.velsadex.slib.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's images: local images are files in the app's private image folder, named in the
 * records; temporary files live in the cache. Also picks images from the gallery and saves share
 * images to the shared Pictures collection.
 */
public class SImageManager {
    private static final String TAG = "SImageManager";
    private static final boolean DEBUG = false;

    private static final String TEMP_DIR = "slib_temp";

    public interface Callback<T> {
        void onResult(T result);
    }

    private static SImageManager sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<SActivityBase, ActivityResultLauncher<String>> mGalleryLaunchers = new WeakHashMap<>();
    private Context mContext;

    private SImageManager() {
    }

    public static SImageManager getInstance() {
        if (sInstance == null) sInstance = new SImageManager();
        return sInstance;
    }

    public void onStart(SActivityBase activity) {
        if (activity != null) mContext = activity.getApplicationContext();
    }

    public void onDestroy() {
        log("onDestroy");
    }

    /**
     * Registers the gallery picker for the activity, so it must run in onCreate. The picked image
     * is copied under fileName, to the local images when toLocalImages is set and to the
     * temporary files otherwise, and that name is passed to the callback.
     */
    public void prepareGallery(SActivityBase activity, boolean toLocalImages, String fileName, Callback<String> callback) {
        if (activity == null) return;
        mContext = activity.getApplicationContext();
        ActivityResultLauncher<String> launcher = activity.registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (uri == null) return;
                    String path = toLocalImages ? SFileManager.getPrivateImagePath(mContext, fileName) : getLocTempFilePath(fileName);
                    startSaveTask(activity, () -> copy(uri, new File(path)), () -> {
                        if (callback != null) callback.onResult(fileName);
                    });
                });
        mGalleryLaunchers.put(activity, launcher);
    }

    public void goGallery(SActivityBase activity) {
        ActivityResultLauncher<String> launcher = mGalleryLaunchers.get(activity);
        if (launcher == null) return;
        // The picker is another app; coming back from it counts as inside this app.
        activity.treatNextPopOutAsInternal();
        launcher.launch("image/*");
    }

    /**
     * Runs work off the main thread, then done on the main thread.
     */
    public void startSaveTask(SActivityBase activity, Runnable work, Runnable done) {
        mExecutor.execute(() -> {
            if (work != null) work.run();
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /**
     * Saves the bitmap as a PNG in Pictures and passes its content uri, or null on failure.
     */
    public void saveShareImage(SActivityBase activity, Bitmap bitmap, Callback<Uri> callback) {
        if (activity == null || bitmap == null) {
            if (callback != null) callback.onResult(null);
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        Uri[] result = new Uri[1];
        startSaveTask(activity, () -> {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) result[0] = uri;
            } catch (IOException e) {
                log("saveShareImage: " + e);
            }
        }, () -> {
            if (callback != null) callback.onResult(result[0]);
        });
    }

    public String getLocTempFilePath(String name) {
        if (mContext == null) return null;
        File dir = new File(mContext.getCacheDir(), TEMP_DIR);
        if (!dir.exists() && !dir.mkdirs()) log("cannot make " + dir);
        return new File(dir, name).getAbsolutePath();
    }

    public Uri getLocTempUri(String name) {
        return fileUri(getLocTempFilePath(name));
    }

    /**
     * The uri of a local image by its name, or null when there is none.
     */
    public Uri getLocImgUri(String name) {
        if (mContext == null || name == null || name.isEmpty()) return null;
        return fileUri(SFileManager.getPrivateImagePath(mContext, name));
    }

    /**
     * A content or file uri as it is, any other text as the name of a local image.
     */
    public Uri getUri(String rawUri) {
        if (rawUri == null || rawUri.isEmpty()) return null;
        if (rawUri.startsWith(ContentResolver.SCHEME_CONTENT + ":") || rawUri.startsWith(ContentResolver.SCHEME_FILE + ":")) {
            return Uri.parse(rawUri);
        }
        return getLocImgUri(rawUri);
    }

    public Uri getUriFromRawPath(String path) {
        if (path == null || path.isEmpty()) return null;
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) return Uri.parse(path);
        return fileUri(path.startsWith(ContentResolver.SCHEME_FILE + ":") ? Uri.parse(path).getPath() : path);
    }

    public boolean imageExists(String rawUri) {
        return getUri(rawUri) != null;
    }

    /**
     * Changes when the image's content changes, so image caches load it again.
     */
    public String getSignatureKey(Uri uri) {
        if (uri == null) return "";
        return uri + "@" + SFileManager.getFileLastModified(mContext, uri.toString());
    }

    /**
     * Turns an image reference written as a path into the name of the local image it points to;
     * null when there is no such local image.
     */
    public String check(String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        return getLocImgUri(name) == null ? null : name;
    }

    private static Uri fileUri(String path) {
        if (path == null) return null;
        File file = new File(path);
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    private void copy(Uri src, File dst) {
        if (mContext == null) return;
        try (InputStream in = mContext.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            if (in == null) return;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            log("copy: " + e);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
