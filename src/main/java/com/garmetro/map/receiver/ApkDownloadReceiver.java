/*
 * Follows the app's own APK download through local broadcasts from DownloadService, mirroring each
 * status in one system notification and reacting to errors, pauses, cancellation and completion.
 * registerReceiver creates and registers one instance at a time, guarded by the static registered
 * flag. The end states (cancelled, paused, given up after errors, complete) unregister it, which
 * clears the flag so a later call can register a fresh instance with its own retry counter. On
 * completion the downloaded file is checked and handed to ApkUtil for installation, or deleted if
 * it is not installable. Broadcasts for any other URL are ignored.
 */
package com.garmetro.map.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.WelcomeActivity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.CKNotificationManager;
import com.garmetro.map.service.DownloadService;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.ApkUtil;
import com.garmetro.map.utils.FileUtil;

import java.io.File;

public class ApkDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "ApkDownloadReceiver";
    /**
     * Shared by all instances and true while an instance is registered with LocalBroadcastManager,
     * so repeated registerReceiver calls do nothing until unregister resets it.
     */
    private static boolean registered = false;
    /**
     * Package-private so NotificationCancelTask can cancel through it; created lazily on the first
     * matching broadcast together with the builder.
     */
    NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Passed to the completion funnel analytics event; set once at registration.
     */
    private boolean funnelFlag;
    /**
     * Error retries made by this instance; starts at 0 and is never reset, because each
     * registration creates a fresh instance.
     */
    private int tryCount;

    public static void registerReceiver(boolean funnelFlag) {
        if (!registered) {
            registered = true;
            new StringBuilder("registerReceiver: ").append(funnelFlag);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadService.ACTION_DOWNLOAD_BROADCAST);
            // Each registration uses a new instance, so its notification state and tryCount start
            // empty.
            ApkDownloadReceiver apkDownloadReceiver = new ApkDownloadReceiver();
            apkDownloadReceiver.funnelFlag = funnelFlag;
            LocalBroadcastManager.getInstance(CKMapApplication.getContext()).registerReceiver(apkDownloadReceiver, intentFilter);
        }
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(CKMapApplication.getContext()).unregisterReceiver(this);
        // Clearing the flag lets the next registerReceiver call register again.
        registered = false;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(DownloadService.ACTION_DOWNLOAD_BROADCAST)) {
            DownloadService.DownloadInfo downloadInfo = (DownloadService.DownloadInfo) intent.getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_INFO);
            if (downloadInfo != null) {
                // Downloads whose URL differs from the configured app download link are ignored.
                if (!AppConfig.appDownloadLink().equals(downloadInfo.getUrl())) {
                    return;
                }
                // Setup runs once per instance. If the system returns no NotificationManager, the
                // broadcast is dropped and setup is tried again on the next one, since the field
                // stays null.
                if (this.notificationManager == null) {
                    this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (this.notificationManager == null) {
                        return;
                    }
                    // The builder field is still null here and is passed in with the ApkUpgrade
                    // tag; the returned builder is kept for all later updates.
                    this.notificationBuilder = CKNotificationManager.getNotificationBuilder(this.notificationBuilder, "ApkUpgrade");
                    this.notificationBuilder.setDefaults(8);
                    // Tapping the notification opens WelcomeActivity in a new task.
                    Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
                    welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, welcomeIntent, 0));
                    this.notificationBuilder.setSmallIcon(R.drawable.garmetro).setContentTitle(downloadInfo.getName());
                }
                int status = downloadInfo.getStatus();
                // STATUS_NOT_DOWNLOAD is handled in the final else as a cancellation, CONNECTING
                // and WAITING share the start branch, and the remaining statuses go through the
                // switch.
                if (status != DownloadService.DownloadInfo.STATUS_NOT_DOWNLOAD) {
                    if (status != DownloadService.DownloadInfo.STATUS_CONNECTING && status != DownloadService.DownloadInfo.STATUS_WAITING) {
                        switch (status) {
                            case DownloadService.DownloadInfo.STATUS_DOWNLOADING:
                                // pauseIfNotWifi only requests a pause; the progress notification
                                // for this broadcast is still shown.
                                pauseIfNotWifi(context, downloadInfo);
                                this.notificationBuilder.setContentText("下载中...");
                                // Progress is drawn against a maximum of 100, so getProgress is
                                // treated as a percentage; for example, 42 fills 42% of the bar.
                                this.notificationBuilder.setProgress(100, downloadInfo.getProgress(), false);
                                showNotification(downloadInfo);
                                return;
                            case DownloadService.DownloadInfo.STATUS_PAUSED:
                                // Unregistering on pause means later broadcasts for this download
                                // are not seen until registerReceiver is called again.
                                unregister();
                                this.notificationBuilder.setContentText("下载暂停");
                                this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载暂停");
                                this.notificationBuilder.setProgress(100, downloadInfo.getProgress(), false);
                                showNotification(downloadInfo);
                                Toast.makeText(context, "暂停下载", Toast.LENGTH_SHORT).show();
                                return;
                            case DownloadService.DownloadInfo.STATUS_DOWNLOAD_ERROR:
                                NetworkInfo activeNetworkInfo = ((ConnectivityManager) CKMapApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                // Retries only while tryCount is below 3 and a network is
                                // connected. With tryCount starting at 0, errors one to three each
                                // restart the download and raise it to 1, 2 and 3, so the fourth
                                // error takes the give-up branch.
                                if (this.tryCount < 3 && activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                                    new StringBuilder("onReceive: STATUS_DOWNLOAD_ERROR; try again; tryCount=").append(this.tryCount);
                                    this.tryCount++;
                                    // Re-issues the download with the same info and notification
                                    // id, so the existing notification keeps being updated.
                                    DownloadService.intentDownload(context, downloadInfo.getUrl(), downloadInfo, CKNotificationManager.getNotificationId(downloadInfo.getUrl()), "ApkUpgrade");
                                    return;
                                } else if (this.tryCount >= 3) {
                                    unregister();
                                    new StringBuilder("onReceive: STATUS_DOWNLOAD_ERROR; try again fail; tryCount=").append(this.tryCount);
                                    DownloadService.intentCancel(context, downloadInfo.getUrl(), CKNotificationManager.getNotificationId(downloadInfo.getUrl()), "ApkUpgrade");
                                    this.notificationBuilder.setContentText("下载失败");
                                    this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载失败");
                                    this.notificationBuilder.setProgress(100, downloadInfo.getProgress(), false);
                                    this.notificationBuilder.setAutoCancel(true);
                                    showNotification(downloadInfo);
                                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    new StringBuilder("onReceive: STATUS_DOWNLOAD_ERROR; network is not available, notifyPause; tryCount=").append(this.tryCount);
                                    DownloadService.intentPause(context, downloadInfo.getUrl(), CKNotificationManager.getNotificationId(downloadInfo.getUrl()), "ApkUpgrade");
                                    return;
                                }
                            case DownloadService.DownloadInfo.STATUS_COMPLETE:
                                // Unregistered before installing, so no further broadcasts for
                                // this download reach the instance.
                                unregister();
                                Analytics.sendDownloadApkFunnelEvent("funnel_download_apk_end", this.funnelFlag);
                                this.notificationBuilder.setContentText("下载完成");
                                // setProgress(0, 0, false) removes the progress bar from the
                                // finished notification.
                                this.notificationBuilder.setProgress(0, 0, false);
                                this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载完成");
                                this.notificationBuilder.setAutoCancel(true);
                                showNotification(downloadInfo);
                                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                                // The APK is expected at downloadDir/name; for example, a download
                                // dir /sdcard/dl and name app.apk give /sdcard/dl/app.apk.
                                String apkPath = downloadInfo.getDownloadDir().getAbsolutePath() + "/" + downloadInfo.getName();
                                // A file that ApkUtil does not accept as installable is deleted,
                                // so a bad download is not kept on disk.
                                if (ApkUtil.isApkInstallable(apkPath)) {
                                    ApkUtil.installApk(apkPath);
                                    Analytics.sendInstallApkEvent("download");
                                    return;
                                }
                                Toast.makeText(context, "文件有错！", Toast.LENGTH_SHORT).show();
                                FileUtil.deleteFileRecursively(new File(apkPath));
                                return;
                            // Any other status is ignored.
                            default:
                                return;
                        }
                    } else {
                        pauseIfNotWifi(context, downloadInfo);
                        // An indeterminate bar (last argument true) is shown because no progress
                        // value is known yet.
                        this.notificationBuilder.setContentText("开始下载").setProgress(100, 0, true).setTicker("开始下载 " + downloadInfo.getName());
                        showNotification(downloadInfo);
                        return;
                    }
                } else {
                    // STATUS_NOT_DOWNLOAD is treated as a cancellation: the receiver is removed,
                    // and the notification is made dismissible and then cancelled one second later
                    // by NotificationCancelTask.
                    unregister();
                    this.notificationBuilder.setContentText("下载取消");
                    this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载取消");
                    this.notificationBuilder.setAutoCancel(true);
                    showNotification(downloadInfo);
                    // new Handler() binds to the looper of the current thread, which for onReceive
                    // is the main thread. The 1000 ms delay leaves the cancelled state visible
                    // briefly before the notification is removed.
                    new Handler().postDelayed(new NotificationCancelTask(this, downloadInfo), 1000);
                    Toast.makeText(context, "取消下载", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Acts only on downloads flagged for wifi only. No active network, or a network type other
     * than TYPE_WIFI, sends a pause.
     */
    private static void pauseIfNotWifi(Context context, DownloadService.DownloadInfo downloadInfo) {
        if (downloadInfo.isDownloadOnlyOnWifi()) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) CKMapApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                DownloadService.intentPause(context, downloadInfo.getUrl(), CKNotificationManager.getNotificationId(downloadInfo.getUrl()), "ApkUpgrade");
            }
        }
    }

    /**
     * The notification id comes from the download URL, so each update for the same URL replaces
     * the previous notification instead of adding another.
     */
    private void showNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationManager.notify(CKNotificationManager.getNotificationId(downloadInfo.getUrl()), this.notificationBuilder.build());
    }

    private void showStartNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationBuilder.setContentText("开始下载").setProgress(100, 0, true).setTicker("开始下载 " + downloadInfo.getName());
        showNotification(downloadInfo);
    }

    private void showProgressNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationBuilder.setContentText("下载中...");
        this.notificationBuilder.setProgress(100, downloadInfo.getProgress(), false);
        showNotification(downloadInfo);
    }

    private void showCompleteNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationBuilder.setContentText("下载完成");
        this.notificationBuilder.setProgress(0, 0, false);
        this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载完成");
        this.notificationBuilder.setAutoCancel(true);
        showNotification(downloadInfo);
    }

    private void showPausedNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationBuilder.setContentText("下载暂停");
        this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载暂停");
        this.notificationBuilder.setProgress(100, downloadInfo.getProgress(), false);
        showNotification(downloadInfo);
    }

    private void showFailedNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationBuilder.setContentText("下载失败");
        this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载失败");
        this.notificationBuilder.setProgress(100, downloadInfo.getProgress(), false);
        this.notificationBuilder.setAutoCancel(true);
        showNotification(downloadInfo);
    }

    private void showCancelledNotification(DownloadService.DownloadInfo downloadInfo) {
        this.notificationBuilder.setContentText("下载取消");
        this.notificationBuilder.setTicker(downloadInfo.getName() + " 下载取消");
        this.notificationBuilder.setAutoCancel(true);
        showNotification(downloadInfo);
        new Handler().postDelayed(new NotificationCancelTask(this, downloadInfo), 1000);
    }
}
