/*
 * Stores small app settings and one-time flags in one private SharedPreferences file that
 * getGlobalSp opens lazily and every accessor goes through. Getters pass a fixed default, so a
 * value that was never written reads as that default: tips and the guide start enabled, and the
 * scan reminder starts unseen. Setters write through an editor and apply(), which updates the
 * in-memory values at once and writes the file in the background. The one static instance is
 * shared by all callers for the life of the process.
 */
package com.garmetro.map.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmetro.map.activity.CKMapApplication;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public final class AppPreferences {
    private static final String PP_VERSION = "1.0"; // 修改此常量则 app 内已安装版本会重新弹隐私协议
    private static final String INSTALL_APK_TIME_KEY = "key_show_install_apk_time";
    private static final String PREFER_ROUTE_TYPE_KEY = "key_prefer_route_type";
    /**
     * The version-like suffix is part of each key string. Changing a key string hides every value
     * stored under the old one, so the flag reads as its default again.
     */
    private static final String MAP_FOLLOW_MODE_TIPS_KEY = "map_follow_mode_tips_2_2_5";
    private static final String ROUTE_VAGUE_POLYLINE_KEY = "route_is_vague_polyline_2_2_4";
    private static final String MAP_COMPASS_TIPS_KEY = "map_compass_tips_2_2_5";
    /**
     * 用户上一次地理编码的 area code
     */
    private static final String USER_LAST_GEOCODE_AREA_CODE_KEY = "user_last_geocode_area_code_2_3_1";
    private static final String USER_LAST_GEOCODE_CITY_CODES_KEY = "user_last_geocode_city_codes_2_3_1";
    /**
     * Guide
     */
    private static final String GUIDE_KEY = "guide_4_0_1";
    /**
     * PP & TOS
     */
    private static final String PP_AND_TOS_KEY = "pp_and_tos_4_6_5";
    /**
     * Scan recognition reminder
     */
    private static final String SCAN_RECOGNITION_REMINDER_KEY = "scan_recognition_reminder_4_8_0";
    public static final String LAST_SHOW_DIALOG_TIME_KEY = "lastShowDialogTime";
    /**
     * Stays null until the first getGlobalSp call, then holds the same instance for the rest of
     * the process.
     */
    private static SharedPreferences globalSp;

    /**
     * Removes the three obsolete keys once per process, on first open. Removing a key that is
     * absent does nothing, and each removal is its own edit.
     */
    public static SharedPreferences getGlobalSp() {
        if (globalSp == null) {
            // MODE_PRIVATE limits the file to this app.
            globalSp = CKMapApplication.getContext().getSharedPreferences("GlobalSP", Context.MODE_PRIVATE);

            // clear old keys
            globalSp.edit().remove("key_last_launcher_main_camera_center").apply();
            globalSp.edit().remove("guide_3_5_0").apply();
            globalSp.edit().remove("guide_3_6_0").apply();
        }
        return globalSp;
    }

    public static void setShowInstallApkTime(long curMsTime) {
        getGlobalSp().edit().putLong(INSTALL_APK_TIME_KEY, curMsTime).apply();
    }

    public static long getShowInstallApkTime() {
        // Returns 0 when the time has never been set, which reads as the epoch in milliseconds.
        return getGlobalSp().getLong(INSTALL_APK_TIME_KEY, 0);
    }

    public static boolean isVaguePolylineTipsEnabled() {
        // Default true: the tip counts as enabled until disableVaguePolylineTips stores false, and
        // no method here sets it back to true.
        return getGlobalSp().getBoolean(ROUTE_VAGUE_POLYLINE_KEY, true);
    }

    public static void disableVaguePolylineTips() {
        getGlobalSp().edit().putBoolean(ROUTE_VAGUE_POLYLINE_KEY, false).apply();
    }

    public static boolean isMapFollowModeTipsEnabled() {
        return getGlobalSp().getBoolean(MAP_FOLLOW_MODE_TIPS_KEY, true);
    }

    public static void disableMapFollowModeTips() {
        getGlobalSp().edit().putBoolean(MAP_FOLLOW_MODE_TIPS_KEY, false).apply();
    }

    public static boolean isMapCompassTipsEnabled() {
        return getGlobalSp().getBoolean(MAP_COMPASS_TIPS_KEY, true);
    }

    public static void disableMapCompassTips() {
        getGlobalSp().edit().putBoolean(MAP_COMPASS_TIPS_KEY, false).apply();
    }

    public static String getPreferRouteType() {
        // Null when no route type has been chosen.
        String route = getGlobalSp().getString(PREFER_ROUTE_TYPE_KEY, null);
        return route;
    }

    public static void setPreferRouteType(String route) {
        // SharedPreferences treats a null value in putString as a remove, so passing null clears
        // the preference.
        getGlobalSp().edit().putString(PREFER_ROUTE_TYPE_KEY, route).apply();
    }

    public static boolean guideEnabled() {
        return getGlobalSp().getBoolean(GUIDE_KEY, true);
    }

    public static void disableGuide() {
        getGlobalSp().edit().putBoolean(GUIDE_KEY, false).apply();
    }

    public static boolean shouldWatchPPAndTos() {
        // For example, stored "1.0" equals PP_VERSION and gives false; when nothing is stored the
        // value is null, equals fails and the result is true.
        String watchedVersion = getGlobalSp().getString(PP_AND_TOS_KEY, null);
        return !PP_VERSION.equals(watchedVersion);
    }

    public static void setPPAndTosAsWatched() {
        getGlobalSp().edit().putString(PP_AND_TOS_KEY, PP_VERSION).apply();
    }

    public static boolean hasWatchedScanRecognitionReminder() {
        // Default false: unseen until setScanRecognitionReminderWatched stores true.
        return getGlobalSp().getBoolean(SCAN_RECOGNITION_REMINDER_KEY, false);
    }

    public static void setScanRecognitionReminderWatched() {
        getGlobalSp().edit().putBoolean(SCAN_RECOGNITION_REMINDER_KEY, true).apply();
    }

    public static void setUserLastGeocode(String areaCode, String cityCodesJson) {
        // The two values go in as two separate edits, so a read between these lines sees the new
        // area code with the previous city codes.
        getGlobalSp().edit().putString(USER_LAST_GEOCODE_AREA_CODE_KEY, areaCode).apply();
        getGlobalSp().edit().putString(USER_LAST_GEOCODE_CITY_CODES_KEY, cityCodesJson).apply();
    }

    static String getLastGeocodeAreaCode() {
        // Null when no geocode has been saved; the same holds for the city codes.
        return getGlobalSp().getString(USER_LAST_GEOCODE_AREA_CODE_KEY, null);
    }

    static String getLastGeocodeCityCodes() {
        return getGlobalSp().getString(USER_LAST_GEOCODE_CITY_CODES_KEY, null);
    }

    // The older shake screens (MainActivity, ShakeHomeActivity, the card fragments).
    private static final String MAIN_SHAKE_KEY = "main_shake_enabled";
    private static final String LAST_SHAKE_HOME_PAGE_KEY = "last_shake_home_activity_page";

    public static boolean isMainShakeEnabled() {
        // Default false, so shake stays off until setMainShakeEnabled(true).
        return getGlobalSp().getBoolean(MAIN_SHAKE_KEY, false);
    }

    public static void setMainShakeEnabled(boolean enabled) {
        getGlobalSp().edit().putBoolean(MAIN_SHAKE_KEY, enabled).apply();
    }

    public static String getLastShakeHomeActivityPage() {
        return getGlobalSp().getString(LAST_SHAKE_HOME_PAGE_KEY, null);
    }

    public static void setLastShakeHomeActivityPage(String page) {
        getGlobalSp().edit().putString(LAST_SHAKE_HOME_PAGE_KEY, page).apply();
    }

    public static int getShakeHomeActivityShowCount() {
        return getGlobalSp().getInt("shake_home_activity_show_count", 0);
    }

    public static void increaseShakeHomeActivityShowCount() {
        // Reads the current count and writes it back plus one. For example, when nothing is stored
        // the read gives 0, so the first call stores 1 and the second stores 2. The two card
        // counters below work the same way.
        getGlobalSp().edit().putInt("shake_home_activity_show_count", getShakeHomeActivityShowCount() + 1).apply();
    }

    public static int getNearbyPoiCardFragmentShowCount() {
        return getGlobalSp().getInt("nearby_poi_card_fragment_show_count", 0);
    }

    public static void increaseNearbyPoiCardFragmentShowCount() {
        getGlobalSp().edit().putInt("nearby_poi_card_fragment_show_count", getNearbyPoiCardFragmentShowCount() + 1).apply();
    }

    public static int getPoiPackCardFragmentShowCount() {
        return getGlobalSp().getInt("poi_pack_card_fragment_show_count", 0);
    }

    public static void increasePoiPackCardFragmentShowCount() {
        getGlobalSp().edit().putInt("poi_pack_card_fragment_show_count", getPoiPackCardFragmentShowCount() + 1).apply();
    }

    // The older home (activity/MainActivity): the camera it had when it last stopped. The key is one
    // of the old keys getGlobalSp removes when it opens the file, so the value lasts until the
    // process ends.
    private static final String LAST_LAUNCHER_MAIN_CAMERA_CENTER_KEY = "key_last_launcher_main_camera_center";

    /**
     * Null when nothing is stored.
     */
    public static CameraPosition getLastLauncherMainCameraCenter() {
        String value = getGlobalSp().getString(LAST_LAUNCHER_MAIN_CAMERA_CENTER_KEY, null);
        if (value == null) {
            return null;
        }
        // Expects the format written by setLastLauncherMainCameraCenter: latitude, longitude,
        // zoom, bearing, tilt. For example "31.2,121.5,14.0,0.0,0.0" gives target (31.2, 121.5),
        // zoom 14, bearing 0 and tilt 0.
        String[] parts = value.split(",");
        return new CameraPosition.Builder()
                .target(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])))
                .zoom(Double.parseDouble(parts[2]))
                .bearing(Double.parseDouble(parts[3]))
                .tilt(Double.parseDouble(parts[4]))
                .build();
    }

    public static void setLastLauncherMainCameraCenter(CameraPosition position) {
        // Concatenating doubles uses Double.toString, which always uses "." and never a comma, so
        // split(",") and parseDouble read the string back in the same order.
        String value = position.target.getLatitude() + "," + position.target.getLongitude() + "," + position.zoom
                + "," + position.bearing + "," + position.tilt;
        getGlobalSp().edit().putString(LAST_LAUNCHER_MAIN_CAMERA_CENTER_KEY, value).apply();
    }
}
