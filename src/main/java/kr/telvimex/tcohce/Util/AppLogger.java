package kr.telvimex.tcohce.Util;

import android.util.Log;

/**
 * Log facade of the card module: formatted messages (String.format with the given arguments) go to
 * the Android log under one tag; issueReport logs an issue at error level.
 */
public final class AppLogger {
    private static final String TAG = "TCOHCE";

    private static String format(String message, Object... args) {
        if (message == null) return "null";
        if (args == null || args.length == 0) return message;
        try {
            return String.format(message, args);
        } catch (Exception e) {
            return message;
        }
    }

    public static void debug(String message, Object... args) { Log.d(TAG, format(message, args)); }
    public static void info(String message, Object... args) { Log.i(TAG, format(message, args)); }
    public static void warn(String message, Object... args) { Log.w(TAG, format(message, args)); }
    public static void warn(Throwable t) { Log.w(TAG, String.valueOf(t), t); }
    public static void error(String message, Object... args) { Log.e(TAG, format(message, args)); }
    public static void error(Throwable t) { Log.e(TAG, String.valueOf(t), t); }
    public static void error(Throwable t, String message, Object... args) { Log.e(TAG, format(message, args), t); }

    public static void d(String message, Object... args) { debug(message, args); }
    public static void i(String message, Object... args) { info(message, args); }
    public static void w(String message, Object... args) { warn(message, args); }
    public static void e(String message, Object... args) { error(message, args); }
    public static void e(Throwable t) { error(t); }
    public static void e(Throwable t, String message, Object... args) { error(t, message, args); }

    public static void issueReport(String title, String message) {
        Log.e(TAG, "[ISSUE] " + title + " : " + message);
    }
}
