package com.garmetro.map.thirdPart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics facade (the Umeng-style event API the code calls). Events are recorded
 * locally in the log with the last known location; it also keeps the launch history (first launch,
 * first launch of this version, last launched version) and the channel.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final String PREFS = "analytics";
    private static final String KEY_LAST_VERSION = "last_launch_version";

    private static boolean initialized;
    private static boolean firstLaunchApp;
    private static boolean firstLaunchThisVersion;
    private static String lastLaunchVersion;
    private static long launchedTimeStampMillis;
    private static String channel;
    private static double lat;
    private static double lng;

    private Analytics() {
    }

    /** Reads and updates the launch history; runs once per process. */
    public static synchronized void Init() {
        if (initialized) {
            return;
        }
        initialized = true;
        launchedTimeStampMillis = System.currentTimeMillis();
        Context context = CKMapApplication.getContext();
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String currentVersion = CKUtil.getAppVersionNumber();
        lastLaunchVersion = sp.getString(KEY_LAST_VERSION, null);
        firstLaunchApp = lastLaunchVersion == null;
        firstLaunchThisVersion = !currentVersion.equals(lastLaunchVersion);
        sp.edit().putString(KEY_LAST_VERSION, currentVersion).apply();
        channel = readChannel(context);
    }

    private static String readChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        }
        return "official";
    }

    public static boolean isFirstLaunchApp() {
        Init();
        return firstLaunchApp;
    }

    public static boolean isFirstLaunchThisVersion() {
        Init();
        return firstLaunchThisVersion;
    }

    /** The version of the previous launch; null on the first launch. */
    public static String getLastLaunchVersion() {
        Init();
        return lastLaunchVersion;
    }

    public static long getCurrentLaunchedTimeStampByMillis() {
        Init();
        return launchedTimeStampMillis;
    }

    public static String getChannel() {
        Init();
        return channel;
    }

    public static void setLocation(double latitude, double longitude) {
        lat = latitude;
        lng = longitude;
    }

    public static void onEvent(String event) {
        onEvent(event, null);
    }

    public static void onEvent(String event, Map<String, ?> params) {
        Log.i(TAG, event + " " + (params == null ? "{}" : params) + " @" + lat + "," + lng);
    }

    private static void onEvent(String event, String key, String value) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put(key, value);
        onEvent(event, params);
    }

    public static void sendMapMode(String page, String mode) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("page", page);
        params.put("mode", mode);
        onEvent("map_mode", params);
    }

    public static void sendMainMenuClicked(String menu) {
        onEvent("main_menu_clicked", "menu", menu);
    }

    public static void sendPoiInfoActionEvent(String action) {
        onEvent("poi_info_action", "action", action);
    }

    public static void sendUseCustomPoiEvent(String action) {
        onEvent("use_custom_poi", "action", action);
    }

    public static void sendPoiProductEvent(String event, String source) {
        onEvent(event, "source", source);
    }

    public static void sendShowPoiInfoWithFeatureEntity(String source, String cityCode) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("source", source);
        params.put("city", cityCode);
        onEvent("show_poi_info", params);
    }

    public static void sendDownloadTileFunnelEvent(String event, String tileId) {
        onEvent(event, "tile_id", tileId);
    }

    public static void sendDownloadApkFunnelEvent(String event, boolean auto) {
        onEvent(event, "auto", String.valueOf(auto));
    }

    public static void sendInstallApkEvent(String from) {
        onEvent("install_apk", "from", from);
    }
}
