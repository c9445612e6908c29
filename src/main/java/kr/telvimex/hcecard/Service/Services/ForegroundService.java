/*
 * Started service driven by the int extra FLAG_FOREGROUND: 1 enters the foreground, 2 enters it
 * and then runs the after-pay job, and 3 leaves it and stops the service. Other code sends these
 * commands through the static requestForeground and requestStop methods, which share the static
 * isForeground flag with the instance. Entering the foreground posts notification 2001 and then
 * acquires wake and Wi-Fi locks. Leaving cancels the notification and releases both locks. Every
 * command returns START_STICKY.
 */
package kr.telvimex.hcecard.Service.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kr.telvimex.hcecard.Const.NotificationKeys;
import kr.telvimex.hcecard.Service.jobs.AfterPayJobRunner;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.hcecard.util.WakeLockHelper;
import com.garmetro.map.R;
import kr.telvimex.tcohce.Util.AppLogger;

public class ForegroundService extends Service {
    /**
     * Set in onCreate, which the system runs before any onStartCommand, so enterForeground and
     * exitForeground can rely on it.
     */
    private Context appContext;
    /**
     * Static so requestStop can check it without a service instance. It is set as soon as the
     * foreground start is requested (the service handles that command later) and after
     * enterForeground finishes every step, and cleared only when exitForeground finishes every
     * step.
     */
    private static boolean isForeground = false;
    /**
     * This id is shared by startForeground and the explicit cancel in exitForeground.
     */
    private static int notificationId = 2001;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported: returning null means clients can only start the service.
        return null;
    }

    /********************************** Service Related ************************************/

    public static void requestForeground(Context context) {
        // On API 26 and later, startForegroundService requires the service to call startForeground
        // soon after. Command 1 does this through enterForeground.
        Intent intent = new Intent(context, ForegroundService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FLAG_FOREGROUND", 1);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // The flag is set as soon as the request is sent. A requestStop made right after this call
        // therefore sends its command even if enterForeground later fails.
        isForeground = true;
    }

    public static void requestStop(Context context) {
        // Once exitForeground has finished, any further stop requests send no intent and so cannot
        // start the service just to stop it.
        if (!isForeground) {
            return;
        }
        Intent intent = new Intent(context, ForegroundService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FLAG_FOREGROUND", 3);
        // Command 3 is sent with plain startService, so this path creates no obligation to call
        // startForeground.
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The flag stays 0 when the intent is null, as on a sticky restart, and 0 falls to the
        // default case, which does nothing.
        int service_flag = 0;
        try {
            if (intent != null) {
                service_flag = intent.getIntExtra("FLAG_FOREGROUND", 0);
            }
            AppLogger.i( "ForegroundService onStartCommand(" + flags + ", " + startId + ")" );
        } catch (Exception e) {
            try {
                // If logging itself throws, the error is reported and the method returns before
                // the switch, so the command is not handled.
                AppLogger.e(e);
            } catch (Exception log_error) {
                ErrorReporter.report(log_error, "ForegroundService.onStartCommand()");
                return START_STICKY;
            }
        }

        try {
            switch (service_flag) {
                case 1:
                    enterForeground();
                    break;
                case 2:
                    enterForeground();
                    // enterForeground catches its own errors, so the after-pay job still runs even
                    // if entering the foreground failed.
                    AfterPayJobRunner.runAfterPayJob(appContext);
                    break;
                case 3:
                    exitForeground();
                    // stopSelf leads to onDestroy, which runs exitForeground a second time.
                    stopSelf();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, "ForegroundService.onStartCommand()");
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // arrives with a null intent, which is handled as command 0.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLogger.i( "ForegroundService.onDestroy()");
        exitForeground();
    }

    public void enterForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not add another, so repeated calls
                // are harmless.
                NotificationChannel notificationChannel = new NotificationChannel(NotificationKeys.usingNowId, NotificationKeys.usingNowTitle, NotificationManager.IMPORTANCE_LOW);
                NotificationManager noti_manager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                noti_manager.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(this, NotificationKeys.usingNowId)
                        .setContentTitle(getString(R.string.Notification_Service_Title))
                        .setTicker(getString(R.string.Notification_Service_Ticker))
                        .setContentText(getString(R.string.Notification_Service_Content))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setShowWhen(false)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_stat_credit)
                        .build();
                this.startForeground(notificationId, notification);
            } else {
                // Below API 26, NotificationCompat ignores the channel id, and priority is what
                // controls how prominent the notification is.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.appContext, NotificationKeys.usingNowId)
                        .setContentTitle(getString(R.string.Notification_Service_Title))
                        .setTicker(getString(R.string.Notification_Service_Ticker))
                        .setContentText(getString(R.string.Notification_Service_Content))
                        .setOngoing(false)
                        .setShowWhen(false)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{-1})
                        .setPriority(Notification.PRIORITY_MIN);
                // Visibility is set only above KITKAT_WATCH, that is from Lollipop onward.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }
                // Versions below Lollipop use ic_stat_credit, and Lollipop and later use the black
                // card icon.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_credit);
                } else {
                    notificationBuilder.setSmallIcon(R.drawable.ic_credit_card_black_24dp);
                }

                Notification notification = notificationBuilder.build();
                this.startForeground(notificationId, notification);
            }
            // Locks are taken only after startForeground returns. If an exception comes first, no
            // lock is held and isForeground is not set here.
            WakeLockHelper.acquireWakeLock(this.appContext);
            WakeLockHelper.acquireWifiLock(this.appContext);
            isForeground = true;
            AppLogger.d("Move to Foreground");
        } catch (Exception e) {
            // The error is reported and not rethrown, so onStartCommand goes on, and for command 2
            // the after-pay job still runs.
            ErrorReporter.report(e, "ForegroundService.startForegroundService()");
        }
    }

    public void exitForeground() {
        try {
            // stopForeground(true) already removes the notification; the explicit cancel below
            // also clears it by id.
            stopForeground(true);
            
            NotificationManager noti_manager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            noti_manager.cancel(notificationId);

            WakeLockHelper.releaseWakeLock();
            WakeLockHelper.releaseWifiLock();
            // If any earlier step throws, the flag stays true, so requestStop will still send its
            // stop command.
            isForeground = false;
        } catch (Exception e) {
            ErrorReporter.report(e, "ForegroundService.stopForegroundService()");
        }
    }

}
