/*
 * Reads and writes boolean flags through a SecurePreferences store that each call opens anew with
 * the same two fixed names, so the getter always reads the file the setter writes.
 */
package kr.telvimex.hcecard.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
    public static Boolean getSecureBoolean(final Context context, final String key, final Boolean defaultVal) {
        SecurePreferences secureStorage = new SecurePreferences(context.getApplicationContext(), "TCO_SECURE", "TCO_HCE_CARD_SAVING_FILE");
        return secureStorage.getBoolean(key, defaultVal);
    }

    /**
     * Stores the flag under the same key the getter reads; apply() queues the write and returns at
     * once.
     */
    public static void putSecureBoolean(final Context context, final String key, final Boolean value) {
        SecurePreferences secureStorage = new SecurePreferences(context.getApplicationContext(), "TCO_SECURE", "TCO_HCE_CARD_SAVING_FILE");
        final SharedPreferences.Editor editor = secureStorage.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
