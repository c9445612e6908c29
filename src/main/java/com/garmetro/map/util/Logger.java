package com.garmetro.map.util;

import android.util.Log;

/**
 * Error logging for the database helper: the message goes to the log at error level.
 */
public final class Logger {
    private Logger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
