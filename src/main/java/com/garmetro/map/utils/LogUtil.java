/*
 * Holds a log file name that stays empty unless set elsewhere; Init performs no work.
 */
package com.garmetro.map.utils;

public final class LogUtil {
    private static final String TAG = "LogUtil";

    private static String logFileName = "";

    public static String getLogFileName() {
        return logFileName;
    }

    public static void Init() {

    }
}
