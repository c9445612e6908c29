/*
 * Static helpers for text, bitmap and directory I/O. Reads and writes use the platform default
 * charset. Failures are logged through CKUtil, or printed, and returned as null or false rather
 * than thrown. Every stream except the one in saveImageToGallery is closed in a finally block
 * through closeIO.
 */
package com.garmetro.map.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Reads the whole asset at filePath into a string. It returns null after logging if the asset
     * cannot be opened or read.
     */
    public static String readAssetFile(Context context, String filePath) {
        StringBuilder outStringBuilder;
        BufferedReader bufferedReader = null;
        try {
            int BUFFER_SIZE = 1024;
            outStringBuilder = new StringBuilder(1000);
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));
            char[] charBuffer = new char[BUFFER_SIZE];
            int readSz;
            // Each pass reads up to 1024 chars, and only the first readSz are appended, so a short
            // final read adds no leftover chars.
            while ((readSz = bufferedReader.read(charBuffer)) != -1) {
                outStringBuilder.append(String.valueOf(charBuffer, 0, readSz));
                charBuffer = new char[BUFFER_SIZE];
            }
            return outStringBuilder.toString();
        } catch (IOException e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        } finally {
            closeIO(bufferedReader);
        }
        return null;
    }

    /**
     * Works like readAssetFile but reads from the file system, returning null at once when the
     * file does not exist.
     */
    public static String readLocalFile(String filePath) {
        StringBuilder outStringBuilder;
        BufferedReader bufReader = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) return null;
            int BUFFER_SIZE = 1024;
            outStringBuilder = new StringBuilder(1000);
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            char[] charBuffer = new char[BUFFER_SIZE];
            int readSz;
            while ((readSz = bufReader.read(charBuffer)) != -1) {
                outStringBuilder.append(String.valueOf(charBuffer, 0, readSz));
                charBuffer = new char[BUFFER_SIZE];
            }
            return outStringBuilder.toString();
        } catch (IOException e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        } finally {
            closeIO(bufReader);
        }
        return null;
    }

    /**
     * Overwrites the file with text and creates any missing parent directories first. filePath
     * must have a parent component, because getParentFile() is dereferenced without a null check.
     * The writer is closed here and again in finally, and the second close is absorbed by closeIO.
     */
    public static boolean writeToLocalFile(String filePath, String text) {
        OutputStreamWriter writer = null;
        try {
            File file = new File(filePath);
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) parentDir.mkdirs();
            writer = new OutputStreamWriter(new FileOutputStream(file));
            writer.write(text);
            writer.close();
            return true;
        } catch (IOException e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        } finally {
            closeIO(writer);
        }
        return false;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The result
     * reflects only the top-level delete, so a failed child delete shows up as a false return for
     * its parent. Null or missing input gives false.
     */
    public static boolean deleteFileRecursively(final File file) {
        if (file == null) return false;
        if (!file.exists()) return false;
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File f : files) {
                    deleteFileRecursively(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * Writes the bitmap as PNG to path and returns a File for it. It returns null if any exception
     * occurs, including one thrown by compress.
     */
    public static File saveFile(Bitmap bm, String path) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return new File(path);
        } catch (final Exception ex) {
            new StringBuilder("saveFileBitmap, Exception:").append("Exception ").append(ex.getMessage());
            CKUtil.logExceptionStacktrace(TAG, ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    CKUtil.logExceptionStacktrace(TAG, e);
                }
            }
        }
        return null;
    }

    /**
     * Sums file lengths recursively and adds each subdirectory's own length() too. Example: a dir
     * holding a.txt (100 bytes) and sub/ with b (50 bytes) yields 100 + 50 + length(sub). It
     * returns 0 if file is not a listable directory.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        File[] fileList = file.listFiles();
        if (fileList == null) return 0;
        for (File aFileList : fileList) {
            if (aFileList.isDirectory()) {
                size = size + getFolderSize(aFileList);

            }
            size = size + aFileList.length();
        }
        return size;
    }

    /**
     * Accepts null and swallows any exception from close, so it can run unconditionally in finally
     * blocks.
     */
    public static void closeIO(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves a JPEG named by the current millisecond time into a ckmap folder at the external
     * storage root. It then broadcasts a media scan so gallery apps pick up the file. mkdir
     * creates only that one folder level. The result is compress's return value, and the scan
     * broadcast is sent whether or not compress succeeded. An IOException, such as failing to open
     * the file, gives false.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        // 首先保存图片
        String pathDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ckmap";
        File appDir = new File(pathDir);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

            if (isSuccess) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
