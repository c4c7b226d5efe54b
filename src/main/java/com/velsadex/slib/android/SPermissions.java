package com.velsadex.slib.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public abstract class SPermissions {
    /**
     * Reading the user's images needs READ_MEDIA_IMAGES from Tiramisu on, READ_EXTERNAL_STORAGE
     * before.
     */
    public static boolean hasStoragePermission(Activity activity) {
        // A null activity counts as no permission, so callers need no null check of their own.
        if (activity == null) return false;
        String permission = SBuild.isTiramisu() ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Only a full grant counts; a denied or never-asked permission gives false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
