/*
 * Creates notification builders tied to a channel, creating that channel on Android O and later,
 * and gives each caller key a stable notification id. getNotificationBuilder looks up the channel
 * id in NotificationChannelParam to get the name, importance, badge and lockscreen settings; an id
 * the enum does not list creates no channel. getNotificationId keeps a static key-to-id map and a
 * counter that every caller in the process shares.
 */
package com.garmetro.map.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garmetro.map.activity.CKMapApplication;

import java.util.HashMap;

public final class CKNotificationManager {
    /**
     * Used as the badge setting by both enum channels.
     */
    private static final boolean SHOW_BADGE = true;

    /**
     * Passed as the lockscreen visibility of both enum channels.
     */
    private static final int DEFAULT_LOCKSCREEN_VISIBILITY = -10000;

    /**
     * Next id to give out; it grows by one for each new key and is never reset while the process
     * lives.
     */
    private static int nextNotificationId = 1000;
    /**
     * Gains one entry per distinct key, and entries are never removed.
     */
    private static HashMap<String, Integer> notificationIds = new HashMap<>();
    public static final String APK_UPGRADE_CHANNEL_ID = "ApkUpgrade";
    public static final String OFFLINE_MAP_DOWNLOAD_CHANNEL_ID = "OfflineMapDownload";

    public static NotificationCompat.Builder getNotificationBuilder(NotificationCompat.Builder builder, final String channelId) {
        Context context = CKMapApplication.getContext();

        // Channels exist only from Android O on; older versions still get the channel id stored on
        // the builder, but no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is created only when the system lacks it, so an existing channel keeps the
            // settings it already has.
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                final NotificationChannelParam notificationParam = NotificationChannelParam.getNotificationParam(channelId);
                // An unknown channel id gives null, so no channel is created even though the
                // builder is still pointed at that id.
                if (notificationParam != null) {
                    final NotificationChannel channel = new NotificationChannel(channelId, notificationParam.channelName, notificationParam.importance);
                    manager.createNotificationChannel(channel);
                    channel.setShowBadge(notificationParam.showBadge);
                    channel.setLockscreenVisibility(notificationParam.lockscreenVisibility);
                }
            }
        }

        // A passed-in builder is reused with its earlier content and only moved to the new
        // channel.
        if (builder == null) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            // 可能之前是通过别的channel创建的builder
            builder.setChannelId(channelId);
        }

        // setDefaults replaces all default flags, so a reused builder keeps the sound default and
        // loses any vibrate or light defaults set before.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        return builder;
    }

    /**
     * The first call for a key takes the next free id, starting at 1000, and later calls
     * return the same id. A key's notifications therefore replace each other. For example,
     * asking for an APK's download URL first gives 1000 and "OfflineManager" next gives 1001.
     */
    public static int getNotificationId(final String key) {
        // A key that is already present keeps its first id and the counter stays unchanged.
        if (!CKNotificationManager.notificationIds.containsKey(key)) {
            CKNotificationManager.notificationIds.put(key, CKNotificationManager.nextNotificationId);
            CKNotificationManager.nextNotificationId++;
        }
        return CKNotificationManager.notificationIds.get(key);
    }

    /**
     * Fixed settings for each channel the app can create, found by channel id.
     */
    public enum NotificationChannelParam {
        APK_UPGRADE(
                CKNotificationManager.APK_UPGRADE_CHANNEL_ID,
                "安装新版本",
                NotificationManager.IMPORTANCE_MIN,
                CKNotificationManager.SHOW_BADGE,
                CKNotificationManager.DEFAULT_LOCKSCREEN_VISIBILITY),
        OFFLINE_MAP_DOWNLOAD(
                CKNotificationManager.OFFLINE_MAP_DOWNLOAD_CHANNEL_ID,
                "离线地图下载",
                NotificationManager.IMPORTANCE_HIGH,
                CKNotificationManager.SHOW_BADGE,
                CKNotificationManager.DEFAULT_LOCKSCREEN_VISIBILITY),
        ;

        public String channelId;
        public String channelName;
        public int importance;
        public boolean showBadge;
        public int lockscreenVisibility;

        NotificationChannelParam(final String channelId, final String channelName, final int importance,
                                 final boolean showBadge, final int lockscreenVisibility) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lockscreenVisibility = lockscreenVisibility;
        }

        /**
         * Linear search over the constants that returns null for a null, empty or unmatched id;
         * matching is case-sensitive, so "ApkUpgrade" finds APK_UPGRADE but "apkupgrade" gives
         * null.
         */
        public static NotificationChannelParam getNotificationParam(final String channelId) {
            if (TextUtils.isEmpty(channelId)) {
                return null;
            }

            for (NotificationChannelParam param : NotificationChannelParam.values()) {
                if (channelId.equals(param.channelId)) {
                    return param;
                }
            }
            return null;
        }
    }

}
