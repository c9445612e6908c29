/*
 * Downloads an APK over HTTP into the app cache directory as "garmetro.apk" while showing a
 * progress notification, and can later open that file with the system installer. onStartCommand
 * reads a "url" extra and starts ContentLengthThread, which asks the server for the content length
 * and posts it to handler as MSG_SET_LENGTH, or posts MSG_START_FAILED. DownloadThread fetches the
 * bytes, calls updateProgress about once a second and ends by posting MSG_DOWNLOAD_DONE or
 * MSG_DOWNLOAD_FAILED. Notification setup and updates split on platform version, and each branch
 * keeps its own set of fields, so createNotification must run before any updateProgress call.
 */
package com.garmetro.map.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.garmetro.map.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
    public static final String DOWNLOAD_CHANNEL = "download";
    /**
     * Message codes sent to handler; MSG_SET_LENGTH carries the content length as an Integer in
     * obj, and the others are sent empty.
     */
    static final int MSG_SET_LENGTH = 0;
    static final int MSG_START_FAILED = 1;
    static final int MSG_DOWNLOAD_FAILED = 2;
    static final int MSG_DOWNLOAD_DONE = 3;
    /**
     * notificationManager and the three compat fields below are filled by setupCompatNotification
     * and read by updateCompatProgress.
     */
    public NotificationManager notificationManager;
    NotificationCompat.Builder compatBuilder;
    RemoteViews compatRemoteViews;
    Notification compatNotification;
    String downloadUrl;
    /**
     * Byte total used as the bar maximum and percentage divisor in the ongoing-progress branches;
     * at zero the long division there throws ArithmeticException.
     */
    int totalLength;
    /**
     * Filled by setupModernNotification and read by updateModernProgress.
     */
    Notification notification;
    RemoteViews remoteViews;
    NotificationManager modernNotificationManager;
    private Handler handler = new DownloadHandler(this);
    /**
     * Id of the compat notification only; the modern path posts under R.layout.notification_item
     * instead.
     */
    int notificationId = 101;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing starts and no failure message is sent.
        if (intent != null) {
            downloadUrl = intent.getStringExtra("url");
            // A missing or empty url reports MSG_START_FAILED instead of starting a network
            // thread.
            if (downloadUrl != null && !TextUtils.isEmpty(downloadUrl)) {
                new ContentLengthThread(downloadUrl).start();
            } else {
                handler.sendEmptyMessage(MSG_START_FAILED);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void createNotification() {
        // Below API 14 the NotificationCompat builder path is used; otherwise a Notification is
        // built directly. updateProgress splits on the same test, so each update touches only the
        // fields its setup filled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupCompatNotification();
        } else {
            setupModernNotification();
        }
    }

    private void setupCompatNotification() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        compatRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_item);
        // The compat bar starts indeterminate, since no length is known yet.
        compatRemoteViews.setProgressBar(R.id.progress, 100, 50, true);
        compatRemoteViews.setTextViewText(R.id.tv_progress, "0%");
        compatBuilder = new NotificationCompat.Builder(this);
        compatBuilder.setContent(compatRemoteViews)
                .setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))
                .setWhen(System.currentTimeMillis())
                .setTicker("garmetro")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_launcher);

        compatNotification = compatBuilder.build();
        // contentView is set again on the built notification so the custom layout is used.
        compatNotification.contentView = compatRemoteViews;
        notificationManager.notify(notificationId, compatNotification);
    }

    public PendingIntent getDefalutIntent(int flags) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(), flags);
        return pendingIntent;
    }


    private void setupModernNotification() {
        notification = new Notification(R.drawable.ic_launcher, "稀客地图正在下载...", System.currentTimeMillis());
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_item);
        // The modern bar starts determinate at 0 of 100.
        remoteViews.setProgressBar(R.id.progress, 100, 0, false);
        remoteViews.setTextViewText(R.id.tv_progress, "0%");
        notification.contentView = remoteViews;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        modernNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (modernNotificationManager != null) {
            try {
                // Later modern updates post with this same id, so each one replaces this
                // notification instead of adding another.
                modernNotificationManager.notify(R.layout.notification_item, notification);
            } catch (Exception ev) {
                ev.printStackTrace();
            }
        }
    }

    /**
     * (100, 100) signals success, (-1, -1) failure, and anything else is bytes received so far.
     * Example: 2,500,000 bytes with totalLength 10,000,000 shows 2500000*100/10000000 = 25%.
     */
    void updateProgress(long progress, long max) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateCompatProgress(progress, max);
        } else {
            updateModernProgress(progress, max);
        }
    }

    private void updateCompatProgress(long progress, long max) {
        if (progress == 100 && max == 100) {
            compatRemoteViews.setProgressBar(R.id.progress, 100, 100, false);
            compatRemoteViews.setTextViewText(R.id.tv_progress, "100%");
            compatRemoteViews.setTextViewText(R.id.tv_press_title, "稀客地图下载成功");
            compatNotification.contentView = compatRemoteViews;
            notificationManager.notify(notificationId, compatNotification);
            // Cancelling right after the final notify removes the notification once the success
            // text is set.
            notificationManager.cancel(notificationId);
        } else if (progress == -1 && max == -1) {
            compatRemoteViews.setTextViewText(R.id.tv_press_title, "稀客地图下载失败");
            compatNotification.contentView = compatRemoteViews;
            notificationManager.notify(notificationId, compatNotification);
        } else {
            // The bar maximum is totalLength, not max, and progress is cast to int because
            // setProgressBar takes ints.
            compatRemoteViews.setProgressBar(R.id.progress, totalLength, (int) progress, false);
            compatRemoteViews.setTextViewText(R.id.tv_progress, (progress * 100 / totalLength) + "%");
            compatNotification.contentView = compatRemoteViews;
            notificationManager.notify(notificationId, compatNotification);
        }
    }

    private void updateModernProgress(long progress, long max) {
        try {
            if (progress == 100 && max == 100) {
                remoteViews.setTextViewText(R.id.tv_progress, "100%");
                remoteViews.setProgressBar(R.id.progress, 100, 100, false);
                remoteViews.setTextViewText(R.id.tv_press_title, "稀客地图下载成功");
                notification.contentView = remoteViews;
                modernNotificationManager.notify(R.layout.notification_item, notification);
                notificationManager.cancel(notificationId);
            } else if (progress == -1 && max == -1) {
                remoteViews.setTextViewText(R.id.tv_press_title, "稀客地图下载失败");
                notification.contentView = remoteViews;
                modernNotificationManager.notify(R.layout.notification_item, notification);
            } else {
                remoteViews.setTextViewText(R.id.tv_press_title, "正在下载...");
                remoteViews.setTextViewText(R.id.tv_progress, (progress * 100 / totalLength) + "%");
                remoteViews.setProgressBar(R.id.progress, totalLength, (int) progress, false);
                notification.contentView = remoteViews;
                modernNotificationManager.notify(R.layout.notification_item, notification);
            }
        } catch (Exception ev) {
            ev.printStackTrace();
        }

    }

    /**
     * Opens the cached APK with ACTION_VIEW and the package-archive MIME type.
     */
    public void installApk(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed to start an activity from a non-Activity context such as this
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(getCacheDir(), "garmetro.apk");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.garmetro.map.FileProvider", file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * Streams the file into the cache APK on a background thread.
     */
    final class DownloadThread extends Thread {
        String url;
        int rangeEnd;

        public DownloadThread(String url, int rangeEnd) {

            this.url = url;
            this.rangeEnd = rangeEnd;
        }

        public final void run() {
            URL targetUrl;
            HttpURLConnection conn = null;
            InputStream is = null;

            RandomAccessFile raf = null;
            try {
                targetUrl = new URL(url);
                conn = (HttpURLConnection) targetUrl.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");

                // HTTP byte ranges are inclusive, so "bytes=0-" + rangeEnd asks for rangeEnd + 1
                // bytes; with rangeEnd 1000 that is bytes 0 to 1000, and a server treats an end
                // past the last byte as the last byte.
                conn.setRequestProperty("Range", "bytes=0-" + rangeEnd);

                File apkFile = new File(getCacheDir(), "garmetro.apk");
                // exec starts chmod without waiting for it to finish.
                Runtime.getRuntime().exec("chmod 644 " + apkFile.getAbsolutePath());
                // "rwd" mode writes content synchronously to storage as each write returns.
                raf = new RandomAccessFile(apkFile, "rwd");
                // Truncating first keeps bytes from an earlier, longer file from trailing after
                // the new data.
                raf.setLength(0);
                raf.seek(0);
                is = conn.getInputStream();
                byte[] buffer = new byte[4096];
                int n = 0;

                long time = System.currentTimeMillis();
                long progress = 0;
                // read returns -1 at end of stream; each pass writes at most 4096 bytes.
                while (-1 != (n = is.read(buffer))) {
                    raf.write(buffer, 0, n);
                    progress += n;

                    // Updates are throttled to gaps over 1000 ms, so the final bytes may never be
                    // shown before the done message.
                    if (System.currentTimeMillis() - time > 1000) {
                        time = System.currentTimeMillis();
                        updateProgress(progress, rangeEnd);
                    }
                }

                // Posted only after the whole stream has been read without an exception.
                handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
            } catch (Exception ev) {
                // Any failure in connecting, reading or writing lands here.
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                ev.printStackTrace();
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                    if (is != null) {
                        is.close();
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }


        }
    }

    /**
     * Probes the server for the download size before any bytes are fetched.
     */
    final class ContentLengthThread extends Thread {
        String url = "";

        public ContentLengthThread(String urlPath) {
            url = urlPath;
        }

        public final void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try {
                URL targetUrl = new URL(url);
                conn = (HttpURLConnection) targetUrl.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");


                // getContentLength returns -1 when the length is unknown or larger than
                // Integer.MAX_VALUE.
                int len = conn.getContentLength();
                if (len <= 0) {
                    // Returning here sends no message at all, but the finally block still runs.
                    return;
                }

                File apkFile = new File(getCacheDir(), "garmetro.apk");
                Runtime.getRuntime().exec("chmod 644 " + apkFile.getAbsolutePath());
                // Opening in "rwd" creates the cache file if it does not already exist.
                raf = new RandomAccessFile(apkFile, "rwd");
                // The int length is boxed into obj for the handler to read.
                handler.obtainMessage(MSG_SET_LENGTH, len).sendToTarget();
            } catch (Exception ev) {
                // Malformed URLs, connection errors and file errors all report MSG_START_FAILED.
                handler.sendEmptyMessage(MSG_START_FAILED);
                ev.printStackTrace();
            } finally {
                try {
                    conn.disconnect();
                    raf.close();
                } catch (Exception ev) {
                    ev.printStackTrace();
                }
            }
        }
    }
}
