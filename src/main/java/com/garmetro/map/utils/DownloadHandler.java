package com.garmetro.map.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-thread steps of the old APK download in DownloadService: once the length is known the
 * notification is shown and the download thread starts; at the end the notification shows the
 * outcome, a finished APK is opened for install, and the service stops.
 */
final class DownloadHandler extends Handler {
    final DownloadService service;

    DownloadHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case DownloadService.MSG_SET_LENGTH:
                service.totalLength = (Integer) msg.obj;
                service.createNotification();
                service.new DownloadThread(service.downloadUrl, service.totalLength).start();
                break;
            case DownloadService.MSG_START_FAILED:
                service.stopSelf();
                break;
            case DownloadService.MSG_DOWNLOAD_FAILED:
                service.updateProgress(-1, -1);
                service.stopSelf();
                break;
            case DownloadService.MSG_DOWNLOAD_DONE:
                service.updateProgress(100, 100);
                service.installApk(service);
                service.stopSelf();
                break;
        }
    }
}
