/*
 * Runnable that ApkDownloadReceiver posts with a delay to remove a download notification. It uses
 * the receiver's notificationManager as it stands when run, with the hash of the download URL as
 * the notification id.
 */
package com.garmetro.map.receiver;

import com.garmetro.map.service.DownloadService;

final class NotificationCancelTask implements Runnable {
    final DownloadService.DownloadInfo info;
    final ApkDownloadReceiver receiver;

    NotificationCancelTask(ApkDownloadReceiver apkDownloadReceiver, DownloadService.DownloadInfo downloadInfo) {
        this.receiver = apkDownloadReceiver;
        this.info = downloadInfo;
    }

    public final void run() {
        this.receiver.notificationManager.cancel(this.info.getUrl().hashCode());
    }
}
