package com.garmetro.map.utils.installation.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The device's id for the installation id: the system's ANDROID_ID, or the 24 "f" that mean "no
 * device id" when the system has none.
 */
public final class UtdidProvider {
    private static final String NO_DEVICE_ID = "ffffffffffffffffffffffff";

    private UtdidProvider() {
    }

    public static String getUtdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? NO_DEVICE_ID : id;
    }
}
