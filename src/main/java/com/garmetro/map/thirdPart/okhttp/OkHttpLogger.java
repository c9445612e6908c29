/*
 * Static error-logging entry point, called as OkHttpLogger.e(message).
 */
package com.garmetro.map.thirdPart.okhttp;

public final class OkHttpLogger {

    private static boolean debugEnabled;

    public static void e(String message) {
    }
}
