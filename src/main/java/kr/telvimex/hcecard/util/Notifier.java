/*
 * Wraps one NotificationCompat builder: callers set title, text and flags, then post under a
 * chosen or random ID. show fills in defaults the caller has not overridden, adds sound, vibration
 * and lights only when alerts are on, sets the ongoing flags, may wake the screen, and posts
 * through the NotificationManager taken at construction. The builder is reused, so values set
 * before one show carry into the next. createChannel and cancel are static and need only a
 * Context.
 */
package kr.telvimex.hcecard.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Random;

import com.garmetro.map.R;
import kr.telvimex.tcohce.Util.AppLogger;

/**
 * 안드로이드의 Status Notification 활용시 사용하는 유틸리티 클래스 입니다.
 *
 */
public final class Notifier {
    private Context context;

    private NotificationCompat.Builder builder;
    private NotificationManager manager;

    /**
     * Mirrors the builder's ongoing setting so that show can also add FLAG_NO_CLEAR and
     * FLAG_ONGOING_EVENT to the built notification.
     */
    private boolean ongoing = false;
    private boolean wakeOnShow = false;
    private boolean alertEnabled = false;
    private boolean priorityOverride = false;
    private boolean iconSet = false;
    private boolean publicVisibility = false;

    private int wakeTimeoutMs = 0;
    private int notificationId = 0;

    /**
     * @param context    알림을 표시할 Context
     * @param channelKey 채널 키값
     */
    public Notifier(Context context, String channelKey) {
        this.context = context;

        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this.context, channelKey);
    }

    public static void createChannel(Context context, String channelKey, String channelName, int priority) {
        NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel c = new NotificationChannel(channelKey, channelName, priority);
        m.createNotificationChannel(c);
    }

    /**
     * Title 을 설정한다.
     */
    public final void setTitle(String title) {
        builder.setContentTitle(title);
        // setTitle, setText and setBigText each replace the builder's style, so the expanded text
        // is whichever of them ran last.
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(title)
        );
    }

    /**
     * 텍스트를 설정한다.
     */
    public final void setText(String text) {
        builder.setContentText(text);
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(text)
        );
    }

    /**
     * Big Text를 설정한다.
     */
    public final void setBigText(String text) {
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(text)
        );
    }

    /**
     * Ticker Text를 설정한다.
     */
    public final void setTicker(String tickerText) {
        builder.setTicker(tickerText);
    }

    /**
     * OnGoing Flag를 설정한다.
     */
    public final void setOngoing(boolean onoff) {
        builder.setOngoing(onoff);
        ongoing = onoff;
    }

    /**
     * 새 Notification ID를 생성한 후 화면에 출력한다.
     */
    public final void showNew() {
        // The ID is a random int, possibly negative, so repeated calls post separate notifications
        // rather than updating one. The ID is not returned to the caller.
        show(new Random().nextInt());
    }

    /**
     * Notification을 화면에 출력한다.
     * 이미 실행중인 경우 알림 UI가 변경되며(Title, Text 등) 새로운 Notification ID를 지정할
     * 때에는 System Tray에 동일 Notification이 중복 표시된다.
     *
     * @param notificationId Notification ID
     */
    public final void show(final int notificationId) {
        Notification notification = null;

        try {
            // Each default applies only while its override flag is false. It is written into the
            // shared builder, so it stays for later shows.
            if (!priorityOverride) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            if (!iconSet) {
                builder.setSmallIcon(R.drawable.ic_stat_credit);
            }

            if (alertEnabled) {
                // Android reads the pattern as wait, vibrate, wait in milliseconds, so each step
                // here is 1 ms.
                builder.setVibrate(new long[]{1, 1, 1});
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                // setDefaults replaces the previous value rather than adding to it, so DEFAULT_ALL
                // is what takes effect.
                builder.setDefaults(Notification.DEFAULT_ALL);
            }

            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) && !publicVisibility) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // The flags below go on the built Notification, not the builder, so they are applied
            // again on every show.
            notification = builder.build();

            if (alertEnabled) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            if (ongoing) {
                // The user cannot swipe this away. It stays until cancel is called with the same
                // ID.
                notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            }

            this.notificationId = notificationId;

            if (wakeOnShow) {
                PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TCO_HCE:NOTIFICATION");
                // The timeout makes the lock release itself after wakeTimeoutMs milliseconds.
                wakeLock.acquire(wakeTimeoutMs);
            }

            // Posting with an ID already shown updates that notification in place. A new ID adds
            // another entry.
            manager.notify(notificationId, notification);
        } catch (Exception e) {
            // Any failure while building or posting is only logged, and the caller is not told.
            AppLogger.error(e);
        }
    }

    /**
     * 주어진 Notification ID의 알림 정보를 제거한다.
     *
     * @param context     Activity 혹은 Service
     * @param notificationId Notification ID
     */
    public static void cancel(Context context, int notificationId) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes only this app's notification with this ID. Failures are logged, not thrown.
            manager.cancel(notificationId);
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }
}
