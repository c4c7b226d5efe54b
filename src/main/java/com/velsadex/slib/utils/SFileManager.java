package com.velsadex.slib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers: the app's private image folder, saving bitmaps, and facts about files the user
 * picked.
 */
public abstract class SFileManager {
    private static final String TAG = "SFileManager";
    private static final String IMAGE_DIR = "images";

    /**
     * Returns 0 on success, -1 when there is nothing to write or writing failed.
     */
    public static int saveImageFile(String path, Bitmap bitmap, int quality, boolean png) {
        if (path == null || path.isEmpty() || bitmap == null) return -1;
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) return -1;
        try (FileOutputStream out = new FileOutputStream(file)) {
            boolean ok = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            return ok ? 0 : -1;
        } catch (IOException e) {
            Log.e(TAG, "saveImageFile: " + e);
            return -1;
        }
    }

    public static String getPrivateImagePath(Context context, String name) {
        File dir = new File(context.getFilesDir(), IMAGE_DIR);
        if (!dir.exists() && !dir.mkdirs()) Log.e(TAG, "cannot make " + dir);
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * A plain file path outside the app's own folders needs the storage permission; content URIs
     * carry their own grant.
     */
    public static boolean needStoragePermission(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        String path = raw.startsWith("file://") ? Uri.parse(raw).getPath() : raw;
        if (path == null || !path.startsWith("/")) return false;
        return !path.startsWith("/data/") && !path.contains("/Android/data/");
    }

    /**
     * Epoch milliseconds of the last change, 0 when unknown.
     */
    public static long getFileLastModified(Context context, String uriString) {
        if (context == null || uriString == null || uriString.isEmpty()) return 0;
        Uri uri = Uri.parse(uriString);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
            } catch (Exception e) {
                Log.e(TAG, "getFileLastModified: " + e);
            }
            return 0;
        }
        String path = uri.getScheme() == null ? uriString : uri.getPath();
        return path == null ? 0 : new File(path).lastModified();
    }
}
