/*
 * Drives the in-app upgrade package. It names the package file after the app name and the latest
 * version from AppConfig, checks whether that file in the download directory parses as an
 * installable archive, and otherwise starts a download through DownloadService with
 * ApkDownloadReceiver registered for completion. The finished package is installed from a direct
 * user call, from the dialog built by createInstallApkDialog, or from the notification shown by
 * showInstallNotification. All three build the same installer intent through createInstallIntent.
 */
package com.garmetro.map.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.CKNotificationManager;
import com.garmetro.map.receiver.ApkDownloadReceiver;
import com.garmetro.map.service.DownloadService;
import com.garmetro.map.thirdPart.Analytics;

import java.io.File;

public final class ApkUtil {

    private static final String TAG = "ApkUtil";

    private ApkUtil() {
    }

    /**
     * 触发自动更新流程
     * 1. 如果本地已有可安装的安装包, 且由用户主动触发, 则直接安装新版本
     * 2. 如果本地没有安装包, 则开始下载
     *
     * @param isTriggeredByUser - 是否由用户主动触发 (主动触发/被动触发)
     */
    public static void startApkDownloadAndInstall(boolean isTriggeredByUser) {
        new StringBuilder("startApkDownloadAndInstall() called with: isTriggeredByUser = [").append(isTriggeredByUser).append("]");

        // The download link doubles as the key for DownloadService records and for the download
        // notification id.
        String downloadLink = AppConfig.appDownloadLink();
        // The path is download dir + "/" + app name + "_v" + latest version + ".apk". A new
        // version therefore gets a new file name, and a package left over from an older version is
        // never found here.
        String apkFilePath = CKUtil.getDownloadDir() + "/" + getApkFileName();

        // When the package is ready and the call did not come from the user, the method does
        // nothing at all.
        if (isApkInstallable(apkFilePath)) {
            // 安装包已就绪
            // 如果当前方法是由用户触发的, 则直接安装最新的apk安装包
            if (isTriggeredByUser) {
                installApk(apkFilePath);

                Analytics.sendInstallApkEvent("aboutApp");
            }
        } else {
            // 安装包未就绪

            // 检查下载服务是否已有此apk的下载记录
            DownloadService.DownloadInfo downloadInfo = DownloadService.getDownloadInfo(downloadLink);
            // With an existing record, canDownload() false is treated as a download in progress
            // and the method returns. When it returns true, the code falls through and starts a
            // new download without clearing old files. Without a record, every .apk in the
            // download directory is deleted before downloading.
            if (downloadInfo != null) {
                if (!DownloadService.canDownload(downloadLink)) {
                    // 正在下载中, 则提示"正在努力下载中...", 并直接返回
                    if (isTriggeredByUser) {
                        Toast.makeText(CKMapApplication.getContext(), "正在努力下载中...", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } else {
                // 没有下载, 清理非本版本的apk包
                deleteDownloadedApkFiles();
            }

            // 注册apk下载完毕后的广播接收器
            ApkDownloadReceiver.registerReceiver(!isTriggeredByUser);

            // 开始下载安装包
            DownloadService.DownloadInfo info = new DownloadService.DownloadInfo(
                    getApkFileName(),
                    CKUtil.getDownloadDir(),
                    downloadLink,
                    !isTriggeredByUser,
                    null
            );
            // The same inverted user flag goes to the receiver, the DownloadInfo and the analytics
            // event. "ApkUpgrade" matches the name that showInstallNotification passes to the
            // notification builder.
            DownloadService.intentDownload(CKMapApplication.getContext(), downloadLink, info, CKNotificationManager.getNotificationId(downloadLink), "ApkUpgrade");

            // 发送开始下载安装包的统计事件
            Analytics.sendDownloadApkFunnelEvent("funnel_download_apk_start", !isTriggeredByUser);
        }
    }

    /**
     * 删除应用内下载的apk文件.
     */
    private static void deleteDownloadedApkFiles() {
        // Removes every file ending in ".apk" in the download directory, including one whose name
        // matches the current version. It returns quietly if the directory is missing or
        // listFiles() returns null. Each delete result is only placed in a string that is never
        // output.
        File downloadDirFile = new File(CKUtil.getDownloadDir());
        if (!downloadDirFile.isDirectory()) { return; }
        File[] files = downloadDirFile.listFiles();
        if (files == null) { return; }
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(".apk")) {
                // 删除
                boolean b = file.delete();
                new StringBuilder("deleteDownloadApkFiles: delete apk file ").append(fileName).append(", delete is success? ").append(b);
            }
        }
    }

    /**
     * 最新版本的Apk是否下载完毕且已准备好安装
     *
     * @return 如果最新版本的Apk已准备好安装, 则返回true; 否则返回false.
     */
    public static boolean isLatestVersionApkReadyToInstall() {
        return isApkInstallable(CKUtil.getDownloadDir() + "/" + getApkFileName());
    }

    /**
     * 安装Apk
     *
     * @param filePath 安装包所在路径
     */
    public static void installApk(String filePath) {
        // The activity is started from the application context, which is why createInstallIntent
        // always sets FLAG_ACTIVITY_NEW_TASK.
        Context context = CKMapApplication.getContext();
        context.startActivity(createInstallIntent(new File(filePath)));
    }

    /**
     * 某个本地的安装包是否可安装.
     *
     * @param filePath 安装包所在路径
     * @return 如果传入参数对应的下载安装包可安装, 则返回true; 否则返回false.
     */
    public static boolean isApkInstallable(String filePath) {
        // Returns true only when PackageManager can read archive info from the file. A missing or
        // unparsable file yields null, and any thrown exception is printed and also yields false.
        // The package's version is not compared; only the file name ties it to the latest version.
        PackageInfo packageInfo = null;
        try {
            packageInfo = CKMapApplication.getContext().getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * 获取apk安装包的文件名.
     *
     * @return apk文件名
     */
    static String getApkFileName() {
        // Reads AppConfig.latestAppVersion() at each call. If that value changes between starting
        // a download and checking it, the two calls produce different file names.
        return CKMapApplication.getContext().getString(R.string.app_name) + "_v" + AppConfig.latestAppVersion() + ".apk";
    }

    /**
     * The install path is recomputed when the button is clicked, not when the dialog is built. The
     * negative button has no listener, so it only dismisses the dialog.
     */
    public static AlertDialog createInstallApkDialog(Activity activity) {
        return new AlertDialog.Builder(activity, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("更新提醒")
                .setMessage("示例应用新版v" + AppConfig.latestAppVersion() + "已为你下载好，是否升级？")
                .setNegativeButton("取消", null)
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filePath = CKUtil.getDownloadDir() + "/" + getApkFileName();
                        installApk(filePath);

                        Analytics.sendInstallApkEvent("updateTips");
                    }
                }).create();
    }

    /**
     * 展示apk下载完毕且可以安装的通知.
     */
    public static void showInstallNotification() {
        Context context = CKMapApplication.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service the method returns silently and shows nothing.
        if (manager == null) { return; }

        NotificationCompat.Builder builder = CKNotificationManager.getNotificationBuilder(null, "ApkUpgrade");
        builder.setDefaults(8);
        builder.setSmallIcon(R.drawable.garmetro).setContentTitle("更新提醒")
                .setContentText("示例应用新版v" + AppConfig.latestAppVersion() + "已为你下载好，点击升级")
                .setOngoing(false).setTicker("更新提醒")
                .setAutoCancel(true);

        String filePath = CKUtil.getDownloadDir() + "/" + getApkFileName();
        Intent openIntent = createInstallIntent(new File(filePath));
        // Request code 0 is used for the tap intent, which opens the installer for the current
        // version's file.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, 0);

        builder.setContentIntent(contentIntent);

        // The id comes from the file name's hash, so repeated calls for the same version replace
        // one notification instead of stacking new ones.
        manager.notify(getApkFileName().hashCode(), builder.build());
    }

    private static Intent createInstallIntent(@NonNull File apkFile) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0以上需要指定uri给intent
            Uri uri = FileProvider.getUriForFile(CKMapApplication.getContext(), "com.garmetro.map.FileProvider", apkFile);

            intent = new Intent(Intent.ACTION_VIEW, uri);
            // setDataAndType re-applies the URI together with the package-archive MIME type.
            // setFlags replaces all flags at once, and FLAG_GRANT_READ_URI_PERMISSION lets the
            // installer read the content URI.
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
