package kr.telvimex.tcohce.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state of the device. */
public final class NetworkUtil {
    /** With no context given, the module's application context is asked. */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) context = kr.telvimex.tcohce.TCOHCEInitProvider.appContext;
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
