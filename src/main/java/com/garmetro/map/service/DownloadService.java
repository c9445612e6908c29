/*
 * Runs tagged downloads inside an Android service and reports their state through local
 * broadcasts. The static helpers pack an action, tag, download description and notification id and
 * channel into an Intent and start the service, in foreground mode on Android O and later.
 * onStartCommand moves the service to the foreground, then passes the action to the shared
 * DownloadManager singleton, keyed by tag. Each started download gets a DownloadCallback that
 * updates its DownloadInfo and broadcasts it under ACTION_DOWNLOAD_BROADCAST. The manager field is
 * set in onCreate, so the dispatch methods rely on onCreate having run first.
 */
package com.garmetro.map.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aspsine.multithreaddownload.CallBack;
import com.aspsine.multithreaddownload.DownloadException;
import com.aspsine.multithreaddownload.DownloadManager;
import com.aspsine.multithreaddownload.DownloadRequest;
import com.garmetro.map.manager.CKNotificationManager;

import java.io.File;
import java.io.Serializable;

/**
 * A started-only service: onBind returns null, so clients reach it only through Intents such as
 * those the static helpers build.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * The five action strings are matched by the switch in onStartCommand. Only the first three
     * have a static helper here, and all five are private.
     */
    private static final String ACTION_DOWNLOAD = "com.garmetro.map:action_download";
    private static final String ACTION_PAUSE = "com.garmetro.map:action_pause";
    private static final String ACTION_CANCEL = "com.garmetro.map:action_cancel";
    private static final String ACTION_PAUSE_ALL = "com.garmetro.map:action_pause_all";
    private static final String ACTION_CANCEL_ALL = "com.garmetro.map:action_cancel_all";
    /**
     * Receivers register for this action with LocalBroadcastManager. Each broadcast carries the
     * current DownloadInfo under EXTRA_DOWNLOAD_INFO.
     */
    public static final String ACTION_DOWNLOAD_BROADCAST = "com.garmetro.map:action_download_broadcast";
    public static final String EXTRA_TAG = "extra_tag";
    public static final String EXTRA_DOWNLOAD_INFO = "extra_download_info";
    /**
     * These extra keys are read only in onStartCommand, to build the foreground notification on
     * Android O and later.
     */
    private static final String NOTI_ID = "noti_id";
    private static final String NOTI_CHANNEL = "noti_channel";


    /**
     * The shared singleton is assigned in onCreate and is null before that.
     */
    private DownloadManager downloadManager;

    public DownloadService() {
    }

    /**
     * The tag is the key the manager uses for pause, cancel and lookups, so later calls for this
     * download must pass the same tag.
     */
    public static void intentDownload(Context context, String tag, DownloadInfo downloadInfo
            , int notiId, String notiChannel) {
        Intent service = new Intent(context, DownloadService.class);
        service.setAction(ACTION_DOWNLOAD);
        service.putExtra(DownloadService.EXTRA_TAG, tag);
        service.putExtra(DownloadService.EXTRA_DOWNLOAD_INFO, downloadInfo);
        service.putExtra(DownloadService.NOTI_ID, notiId);
        service.putExtra(DownloadService.NOTI_CHANNEL, notiChannel);
        startServiceCompat(context, service);
    }

    /**
     * Pause and cancel also carry notification extras, because on O and later every start,
     * whatever its action, goes through startForeground.
     */
    public static void intentPause(Context context, String tag, int notiId, String notiChannel) {
        Intent service = new Intent(context, DownloadService.class);
        service.setAction(ACTION_PAUSE);
        service.putExtra(DownloadService.EXTRA_TAG, tag);
        service.putExtra(DownloadService.NOTI_ID, notiId);
        service.putExtra(DownloadService.NOTI_CHANNEL, notiChannel);
        startServiceCompat(context, service);
    }

    public static void intentCancel(Context context, String tag, int notiId, String notiChannel) {
        Intent service = new Intent(context, DownloadService.class);
        service.setAction(ACTION_CANCEL);
        service.putExtra(DownloadService.EXTRA_TAG, tag);
        service.putExtra(DownloadService.NOTI_ID, notiId);
        service.putExtra(DownloadService.NOTI_CHANNEL, notiChannel);
        startServiceCompat(context, service);
    }

    /**
     * Stopping the service triggers onDestroy, which pauses all downloads rather than cancelling
     * them.
     */
    public static void destory(Context context){
        Intent service = new Intent(context, DownloadService.class);
        context.stopService(service);
    }

    /**
     * This asks the singleton directly, so it works whether or not the service is running.
     */
    public static boolean canDownload(String tag) {
        return DownloadManager.getInstance().canDownload(tag);
    }

    /**
     * 根据tag获取下载相关信息
     *
     * @param tag 下载相关tag
     * @return 下载信息
     */
    public static DownloadInfo getDownloadInfo(String tag) {
        // A null result, meaning the manager has no entry for the tag, is passed straight back to
        // the caller.
        com.aspsine.multithreaddownload.DownloadInfo info = DownloadManager.getInstance().getDownloadInfo(tag);
        if (info == null) {
            return null;
        }
        DownloadInfo downloadInfo = new DownloadInfo();
        // Narrowing from long to int keeps sizes exact only up to Integer.MAX_VALUE bytes. Name,
        // url and directory stay null from the private constructor, and status and progress stay
        // 0.
        downloadInfo.setFinishedSize((int) info.getFinished());
        downloadInfo.setTotalSize((int) info.getLength());
        return downloadInfo;
    }

    private static void startServiceCompat(Context context, Intent service) {
        // From Android O on, a background start must use startForegroundService, and the service
        // must then call startForeground, which onStartCommand does before dispatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart the service with a null intent. That case skips both the
        // notification and the dispatch.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A missing notification id reads as -1, and a missing channel falls back to
                // "Empty".
                int notiId = intent.getIntExtra(DownloadService.NOTI_ID, -1);
                String notiChannel = intent.getStringExtra(DownloadService.NOTI_CHANNEL);
                if (notiChannel == null){
                    notiChannel = "Empty";
                }
                Notification notification = CKNotificationManager.getNotificationBuilder(null, notiChannel).build();
                startForeground(notiId, notification);
            }
            String action = intent.getAction();
            // Only ACTION_DOWNLOAD intents carry a DownloadInfo, so info is null for the other
            // actions, and only startDownload reads it.
            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(EXTRA_DOWNLOAD_INFO);
            String tag = intent.getStringExtra(DownloadService.EXTRA_TAG);
            // Switching on a null String throws NullPointerException, so every non-null intent
            // must carry an action. Unknown actions match no case and do nothing.
            switch (action){
                case ACTION_DOWNLOAD:
                    startDownload(info, tag);
                    break;
                case ACTION_PAUSE:
                    pauseDownload(tag);
                    break;
                case ACTION_CANCEL:
                    cancelDownload(tag);
                    break;
                case ACTION_PAUSE_ALL:
                    pauseAllDownloads();
                    break;
                case ACTION_CANCEL_ALL:
                    cancelAllDownloads();
                    break;
            }
        }
        // The default Service result is what allows the null-intent restart handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(DownloadInfo downloadInfo, String tag) {
        // The request takes name, URL and folder from the same DownloadInfo object that the
        // callback later mutates and broadcasts.
        DownloadRequest downloadRequest = new DownloadRequest.Builder()
                .setName(downloadInfo.getName())
                .setUri(downloadInfo.getUrl())
                .setFolder(downloadInfo.getDownloadDir())
                .build();
        // Passing the application context means the callback's broadcast manager does not hold a
        // reference to the service.
        downloadManager.download(downloadRequest, tag, new DownloadCallback(downloadInfo, getApplicationContext()));
    }

    private void pauseDownload(String tag) {
        downloadManager.pause(tag);
    }

    /**
     * 取消某下载, 包括删除已下载的文件
     */
    private void cancelDownload(String tag) {
        // The cancel comes before the delete so the running transfer stops before its entry is
        // removed.
        downloadManager.cancel(tag);
        downloadManager.delete(tag);
    }

    private void pauseAllDownloads() {
        downloadManager.pauseAll();
    }

    private void cancelAllDownloads() {
        // Unlike cancelDownload, this does not call delete for any tag.
        downloadManager.cancelAll();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = DownloadManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the service is destroyed, running downloads are paused instead of cancelled.
        downloadManager.pauseAll();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Mirrors the manager's events for one download into its DownloadInfo and broadcasts the
     * updated object. Progress broadcasts are throttled, while every other status change is sent
     * at once.
     */
    public static final class DownloadCallback implements CallBack {

        private DownloadInfo downloadInfo;
        private LocalBroadcastManager broadcastManager;
        /**
         * Time of the last progress broadcast, where 0 means no progress event has arrived yet.
         */
        private long lastNotifyTime;

        public DownloadCallback(DownloadInfo downloadInfo, Context context) {
            this.downloadInfo = downloadInfo;
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }

        @Override
        public final void onStarted() {
            // onStarted maps to WAITING (2) and onConnecting maps to CONNECTING (1), so status
            // numbers do not follow event order.
            downloadInfo.setStatus(DownloadInfo.STATUS_WAITING);
            broadcastStatus(downloadInfo);
        }

        @Override
        public final void onConnecting() {
            downloadInfo.setStatus(DownloadInfo.STATUS_CONNECTING);
            broadcastStatus(downloadInfo);
        }

        /**
         * Nothing is broadcast here, so the status stays CONNECTING until the first onProgress.
         */
        @Override
        public final void onConnected(long l, boolean b) {
        }

        @Override
        public final void onProgress(long finished, long length, int progress) {
            // 初始设置
            if (lastNotifyTime == 0){
                // The first progress event only starts the clock. For events at 0, 400 and 1100
                // ms, the first sets the clock to 0, the one at 400 is stored but not sent, and
                // the one at 1100 is broadcast.
                lastNotifyTime = System.currentTimeMillis();
            }
            downloadInfo.setStatus(DownloadInfo.STATUS_DOWNLOADING);
            downloadInfo.setProgress(progress);
            downloadInfo.setFinishedSize((int) finished);
            downloadInfo.setTotalSize((int) length);

            // 设置发送时间间隔
            long currentTime = System.currentTimeMillis();
            // The check is strictly greater than 1000 ms, so updates arrive at most about once a
            // second. Values from skipped events are still stored on downloadInfo.
            if (currentTime - lastNotifyTime > 1000) {
                broadcastStatus(downloadInfo);
                lastNotifyTime = currentTime;
            }
        }

        @Override
        public final void onCompleted() {
            downloadInfo.setStatus(DownloadInfo.STATUS_COMPLETE);
            // Progress is forced to 100 because the last onProgress may have been throttled or
            // reported less than 100.
            downloadInfo.setProgress(100);
            broadcastStatus(downloadInfo);
        }

        @Override
        public final void onDownloadPaused() {
            downloadInfo.setStatus(DownloadInfo.STATUS_PAUSED);
            broadcastStatus(downloadInfo);
        }

        @Override
        public final void onDownloadCanceled() {
            // A cancelled download reports the same status as one that was never started.
            downloadInfo.setStatus(DownloadInfo.STATUS_NOT_DOWNLOAD);
            broadcastStatus(downloadInfo);

        }

        @Override
        public final void onFailed(DownloadException e) {
            downloadInfo.setStatus(DownloadInfo.STATUS_DOWNLOAD_ERROR);
            broadcastStatus(downloadInfo);
        }


        /**
         * Every caller passes the callback's own downloadInfo field.
         */
        private void broadcastStatus(DownloadInfo downloadInfo) {
            Intent intent = new Intent();
            intent.setAction(DownloadService.ACTION_DOWNLOAD_BROADCAST);
            intent.putExtra(DownloadService.EXTRA_DOWNLOAD_INFO, downloadInfo);
            broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Serializable so it can travel as an Intent extra both into the service and out in
     * broadcasts. The context payload must itself be Serializable.
     */
    public static class DownloadInfo implements Serializable{
        /**
         * Status codes set only by DownloadCallback; 0 is also the default for a new object.
         */
        public static final int STATUS_NOT_DOWNLOAD = 0;

        public static final int STATUS_CONNECTING = 1;

        public static final int STATUS_WAITING = 2;

        public static final int STATUS_DOWNLOADING = 3;

        public static final int STATUS_PAUSED = 4;

        public static final int STATUS_DOWNLOAD_ERROR = 5;

        public static final int STATUS_COMPLETE = 6;

        private final String name;

        private final String url;

        private final boolean downloadOnlyOnWifi;

        private final File downloadDir;

        private int status;

        /**
         * finishedSize need not init;
         */
        private int finishedSize;

        private int totalSize;

        private int progress;

        /**
         * Caller-supplied payload that travels with the object in every broadcast.
         */
        private Serializable context;

        /**
         * Used only by getDownloadInfo for size-only snapshots, so every final field is null or
         * false.
         */
        private DownloadInfo() {
            this.name = null;
            this.url = null;
            this.downloadOnlyOnWifi = false;
            this.downloadDir = null;
        }

        /**
         * 会根据downloadDirPath自动创建目录
         */
        public DownloadInfo(String name, String downloadDirPath, String url,
                            boolean downloadOnlyOnWifi, Serializable context) {
            this.name = name;
            this.url = url;
            this.downloadOnlyOnWifi = downloadOnlyOnWifi;
            this.context = context;

            // downloadDirPath must be non-null, since new File(null) throws NullPointerException.
            // The directory is created on the constructing thread.
            this.downloadDir = new File(downloadDirPath);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public Object getContext() {
            return context;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(int length) {
            this.totalSize = length;
        }

        public int getFinishedSize() {
            return finishedSize;
        }

        public void setFinishedSize(int finishedSize) {
            this.finishedSize = finishedSize;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Private, yet DownloadCallback can call it because both are nested in the same top-level
         * class.
         */
        private void setStatus(int status) {
            this.status = status;
        }

        public File getDownloadDir() {
            return downloadDir;
        }

        public boolean isDownloadOnlyOnWifi() {
            return downloadOnlyOnWifi;
        }
    }
}
