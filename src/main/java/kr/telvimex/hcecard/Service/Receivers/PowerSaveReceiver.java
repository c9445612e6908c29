/*
 * Reacts to a broadcast by reading the doze state, the power-save state and whether the app is
 * exempt from battery optimizations, then logs all three. Only the power-save state decides what
 * is shown: ON shows a high-importance power-save notification, and any other value cancels it.
 * Showing and cancelling use the same static id, so a new show replaces the previous notification
 * and a cancel removes it.
 */
package kr.telvimex.hcecard.Service.Receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.telvimex.hcecard.Const.NotificationKeys;
import kr.telvimex.hcecard.util.Notifier;
import com.garmetro.map.R;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.PowerSaverHelper;

public class PowerSaveReceiver extends BroadcastReceiver {

    /**
     * This id must match in show and cancel, or the cancel branch would leave the power-save
     * notification on screen.
     */
    private static int notificationId = 5;
    /**
     * A new Notifier is built on every enabled call, so this holds only the most recent one.
     */
    private Notifier powerSaveNotification = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerSaverHelper.DozeState dozeState = PowerSaverHelper.getDozeState(context);
        PowerSaverHelper.PowerSaveState powerSaveState = PowerSaverHelper.getPowerSaveState(context);
        // Only logged: the exemption state has no effect on whether the notification appears.
        PowerSaverHelper.WhiteListedInBatteryOptimizations whiteListed
                = PowerSaverHelper.getIfAppIsWhiteListedFromBatteryOptimizations(context, context.getPackageName());
        AppLogger.i("Power save mode has changed" +
                "\nDoze mode : " + dozeState +
                "\nPower saving mode : " + powerSaveState +
                "\nWhite list : " + whiteListed
        );
        // Only PowerSaveState.ON enables the notification, and any other power-save value cancels
        // it. The doze state plays no part here.
        showPowerSaveNotification(context, powerSaveState == PowerSaverHelper.PowerSaveState.ON);
    }

    public void showPowerSaveNotification(Context context, boolean bEnable) {
        if (bEnable) {
            // Notification channels exist only from API 26, so older versions go straight to
            // building the notification.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notifier.createChannel(context, NotificationKeys.batterySaveAlertId, NotificationKeys.batterySaveAlertTitle, NotificationManager.IMPORTANCE_HIGH);
            }
            powerSaveNotification = new Notifier(context, NotificationKeys.batterySaveAlertId);
            powerSaveNotification.setTitle(context.getString(R.string.Notification_PowerSave_Title));
            powerSaveNotification.setText(context.getString(R.string.Notification_PowerSave_Message));
            powerSaveNotification.setTicker(context.getString(R.string.Notification_PowerSave_Ticker));
            powerSaveNotification.setBigText(context.getString(R.string.Notification_PowerSave_LargeMessage));
            // Not ongoing, so the user can swipe the alert away. It comes back only on a later
            // broadcast that finds power saving still on.
            powerSaveNotification.setOngoing(false);
            powerSaveNotification.show(notificationId);
        } else {
            Notifier.cancel(context, notificationId);
        }
    }
}
