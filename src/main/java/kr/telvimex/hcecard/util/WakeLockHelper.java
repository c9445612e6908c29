/*
 * Keeps one partial CPU wake lock and one Wi-Fi lock in static fields, so any caller can acquire
 * with a context and later release without one. Each acquire builds a new lock and overwrites its
 * field, so a release only ever reaches the most recently created lock. Every method catches any
 * exception, logs it and reports failure as false rather than throwing.
 */
package kr.telvimex.hcecard.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import kr.telvimex.tcohce.Util.AppLogger;

public final class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock  wifiLock;

    public static boolean acquireWakeLock(final Context context) {
        try {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TCO_HCE:WAKE_LOCK");
                // The timeout makes the system drop the lock after 600,000 ms even if
                // releaseWakeLock is never called.
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                return true;
            }

            return false;
        }
        catch (Exception e) {
            AppLogger.warn(e);
            return false;
        }
    }

    public static boolean acquireWifiLock(final Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TCO_HCE:WIFI_LOCK");
                wifiLock.acquire();
                return true;
            }

            return false;
        }
        catch (Exception e) {
            AppLogger.warn(e);
            return false;
        }
    }

    public static boolean releaseWakeLock() {
        try {
            // Skipping an unheld lock (never acquired, or already timed out) keeps release from
            // throwing on an under-locked wake lock; that case still returns true.
            if ((wakeLock != null) && (wakeLock.isHeld())) {
                wakeLock.release();
            }

            return true;
        }
        catch (Exception e) {
            AppLogger.warn(e);
            return false;
        }
    }

    public static boolean releaseWifiLock() {
        try {
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }

            return true;
        }
        catch (Exception e) {
            AppLogger.warn(e);
            return false;
        }
    }
}
