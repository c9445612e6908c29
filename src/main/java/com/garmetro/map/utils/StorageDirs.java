/*
 * Picks writable directories for logs and cache. External storage is preferred when it is mounted
 * and write permission is granted, then the app's internal directory, and finally the internal
 * root itself when a subdirectory cannot be created. Each call checks and creates the directory
 * again.
 */
package com.garmetro.map.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public final class StorageDirs {
    private StorageDirs() {
    }

    /**
     * With storage and permission the result is external storage root plus package name plus
     * "/log"; otherwise filesDir/log; if that cannot be created either, filesDir itself.
     */
    public static File getLogDir(final Context ctx) {
        File logDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasExternalStoragePermission(ctx)) {
            // 优先外部存储
            logDir = new File(Environment.getExternalStorageDirectory(), ctx.getPackageName() + "/log");
        }
        // 内部存储
        if (logDir == null || (!logDir.exists() && !logDir.mkdirs())) {
            logDir = new File(ctx.getFilesDir(), "log");
            if (!logDir.exists() && !logDir.mkdirs()) {
                // 无法创建目录，使用根目录
                logDir = ctx.getFilesDir();
            }
        }
        return logDir;
    }

    public static File getLogDirByChildDir(final Context ctx, String childDir) {
        File root = getLogDir(ctx);
        File logDir = new File(root, childDir);
        // If the child cannot be created, the log root is returned, so callers always get an
        // existing or fallback directory and never null.
        if (!logDir.exists() && !logDir.mkdirs()) {
            logDir = root;
        }
        return logDir;
    }

    /**
     * The child directory is placed under the external cache dir when possible, else under the
     * internal cache dir, else the internal cache dir itself.
     */
    public static File getCacheDirByChildDir(final Context ctx, String childDir) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(ctx)) {
            // 优先外部存储
            cacheDir = new File(ctx.getExternalCacheDir(), childDir);
        }
        // 内部存储
        if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
            cacheDir = new File(ctx.getCacheDir(), childDir);
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                // 无法创建目录，使用根目录
                cacheDir = ctx.getCacheDir();
            }
        }

        return cacheDir;
    }

    public static boolean hasExternalStoragePermission(final Context ctx) {
        // checkCallingOrSelfPermission counts the permission if either this app or the calling
        // process holds it.
        int perm = ctx.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        return perm == PackageManager.PERMISSION_GRANTED;
    }
}
