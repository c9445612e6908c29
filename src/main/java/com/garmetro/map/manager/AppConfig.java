/*
 * Holds app-wide settings in static fields that start from built-in defaults and are overwritten
 * by a remote config response. Init sets the defaults, seeds the image catalog list, starts the
 * asynchronous config request and removes stored launch-ad preferences. The request callback keeps
 * retrying every 10 seconds until a successful response arrives. parseConfig then copies each key
 * that is present into its field, updates ShareAvailability and publishes an "AppConfigChanged"
 * event. The getters can be called at any time, so before the response arrives they return
 * defaults or null.
 */
package com.garmetro.map.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.images.ImageCatalogEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.ConfigRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

/**
 * Every member is static, so this state is process-wide and shared by all callers.
 */
public final class AppConfig {
    private static final String PREFS_NAME = "AppConfig";

    private static String latestVersion;
    private static String downloadLink;
    private static long updateIntervalSec;
    private static List<JSONObject> launchAds;
    private static String wechatAccountId;
    private static String wechatAccountName;
    private static String mapStyleUrl;
    /**
     * Offline use requires login unless a config sets "offline_need_login" to false.
     */
    private static boolean offlineNeedLogin = true;
    private static LinkedHashMap<String, String> poiExtraInfo;
    private static List<String> mapTips;
    private static String ckPoiImageUrl;
    private static String osmPoiImageUrl;
    private static String resourcesHost;
    private static String userAdBannerImageUrl;

    /**
     * This one list instance is kept for the life of the process: parseConfig clears and refills
     * it in place, so a list already handed out by the getter sees later updates.
     */
    private static List<String> tcoRefundReasons = new ArrayList<>();

    private static List<String> xiTuPresetLayers;
    private static List<String> xiTuImagesLayers;

    private static String wxMpId = "WX_MP_ID_PLACEHOLDER";

    private static List<ImageCatalogEntity> imageCatalogs;
    private static boolean showAttribution = false;
    /**
     * Stays 0 until a config supplies "ping.gap".
     */
    private static int pingGapSec;

    private static boolean autoDownloadLatestApk = false;

    /**
     * Defaults are assigned before the request starts, because the request returns asynchronously
     * and getters may run before it answers.
     */
    public static void Init() {
        resourcesHost = "http://static.mapapp.example";
        latestVersion = CKUtil.getAppVersionNumber();
        downloadLink = "https://mapapp.example";
        updateIntervalSec = 604800;

        initImageCatalogs();
        // Returns at once; the fields change later, when the callback calls parseConfig.
        fetchRemoteConfig();

        // The four launch-ad keys are removed on every start, so nothing from an earlier run is
        // left in these preferences.
        clearLaunchAdPrefs();
    }

    /**
     * The list always starts with the single "all" catalog, which stays as the fallback unless a
     * config supplies at least one parsed catalog.
     */
    private static void initImageCatalogs() {
        imageCatalogs = new ArrayList<>(2);
        if (imageCatalogs.isEmpty()) {
            imageCatalogs.add(new ImageCatalogEntity("all", "推荐"));
        }
    }

    private static void clearLaunchAdPrefs() {
        SharedPreferences prefs = CKMapApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("launchAdLinkKey").apply();
        prefs.edit().remove("launchAdDurationKey").apply();
        prefs.edit().remove("launchAdTargetLinkKey").apply();
        prefs.edit().remove("launchAdActionKey").apply();
    }

    /**
     * The screen size is sent as "width:height", for example "1080:1920". Any non-OK response or
     * transport error schedules another attempt 10 seconds later on a new Timer, with no limit on
     * attempts.
     */
    private static void fetchRemoteConfig() {
        ConfigRequest.getConfig(CKUtil.getScreenWidth(CKMapApplication.getContext())
                + ":" + CKUtil.getScreenHeight(CKMapApplication.getContext()), new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    parseConfig(response.data);
                } else {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            fetchRemoteConfig();
                        }
                    }, 10000);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchRemoteConfig();
                    }
                }, 10000);
            }
        });
    }

    /**
     * A missing key leaves the earlier value or default unchanged. The one exception is
     * user_ad_banner_image, which is assigned without a presence check.
     */
    private static void parseConfig(JSONObject thisConfig) {
        if (thisConfig.containsKey("latest_app_version")) {
            JSONObject latestVersionConfig = thisConfig.getJSONObject("latest_app_version");
            if (latestVersionConfig.containsKey("android")) {
                latestVersion = latestVersionConfig.getString("android");
            }
            if (latestVersionConfig.containsKey("auto_download")) {
                autoDownloadLatestApk = latestVersionConfig.getBoolean("auto_download");
            }
        }

        if (thisConfig.containsKey("android_download_link")) {
            downloadLink = thisConfig.getString("android_download_link");
        }

        if (thisConfig.containsKey("app_update_prompt_interval_sec")) {
            updateIntervalSec = thisConfig.getLong("app_update_prompt_interval_sec");
        }

        if (thisConfig.containsKey("launch_ad")) {
            JSONArray launchAdList = thisConfig.getJSONArray("launch_ad");
            // launchAds is replaced only by a non-empty array, and elements that are not JSON
            // objects are skipped.
            if (launchAdList != null && launchAdList.size() > 0) {
                launchAds = new ArrayList<>(launchAdList.size());
                for (Object launchAd : launchAdList) {
                    if (launchAd instanceof JSONObject) {
                        launchAds.add((JSONObject) launchAd);
                    }
                }
            }
        }

        if (thisConfig.containsKey("ck_wechat_account_id")) {
            wechatAccountId = thisConfig.getString("ck_wechat_account_id");
        }
        if (thisConfig.containsKey("ck_wechat_account_name")) {
            wechatAccountName = thisConfig.getString("ck_wechat_account_name");
        }

        if (thisConfig.containsKey("map")) {
            JSONObject mapConfig = thisConfig.getJSONObject("map");
            if (mapConfig.containsKey("map_style_url")) {
                mapStyleUrl = mapConfig.getString("map_style_url");
            }
            if (mapConfig.containsKey("offline_need_login")) {
                offlineNeedLogin = mapConfig.getBoolean("offline_need_login");
            }
        }


        // Each entry has the form "key|title", split at the first bar only. For example,
        // "phone|Tel" maps phone to Tel, and "a|b|c" maps a to "b|c". Entries with no bar or an
        // empty key are dropped. A repeated key takes the later title but keeps its first position
        // in the map.
        if (thisConfig.containsKey("poi_extra_info")) {
            JSONArray dataArray = thisConfig.getJSONArray("poi_extra_info");
            if (dataArray != null) {
                LinkedHashMap<String, String> extraDataInfo = new LinkedHashMap<>();
                for (int i = 0; i < dataArray.size(); ++i) {
                    String extraDataTitleKey = dataArray.getString(i);
                    if (extraDataTitleKey != null) {
                        String[] extraDataTitleKeyList = extraDataTitleKey.split("\\|", 2);
                        if (extraDataTitleKeyList.length == 2 && !TextUtils.isEmpty(extraDataTitleKeyList[0])) {
                            extraDataInfo.put(extraDataTitleKeyList[0], extraDataTitleKeyList[1]);
                        }
                    }
                }
                poiExtraInfo = extraDataInfo;
            }
        }

        // The value is read as a string and then parsed as a JSON array of strings.
        if (thisConfig.containsKey("map_tips")) {
            String value = thisConfig.getString("map_tips");
            mapTips = JSON.parseArray(value, String.class);
        }


        if (thisConfig.containsKey("poi")) {
            JSONObject poiConfig = thisConfig.getJSONObject("poi");
            if (poiConfig.containsKey("ck_poi_image_url")) {
                ckPoiImageUrl = poiConfig.getString("ck_poi_image_url");
            }
            if (poiConfig.containsKey("osm_poi_image_url")) {
                osmPoiImageUrl = poiConfig.getString("osm_poi_image_url");
            }
        }

        // The field follows whatever the response holds for this key, including its absence.
        userAdBannerImageUrl = thisConfig.getString("user_ad_banner_image");

        if (thisConfig.containsKey("resources_host")) {
            resourcesHost = thisConfig.getString("resources_host");
        }

        if (thisConfig.containsKey("xitu")) {
            JSONObject xituConfig = thisConfig.getJSONObject("xitu");
            if (xituConfig.containsKey("layers")) {
                JSONObject layers = xituConfig.getJSONObject("layers");
                if (layers.containsKey("preset")) {
                    JSONArray presetList = layers.getJSONArray("preset");
                    // Each element is cast to String, so a non-string element in the array throws
                    // ClassCastException.
                    List<String> tmpList = new ArrayList<>(presetList.size());
                    for (int i = 0; i < presetList.size(); ++i) {
                        tmpList.add((String) presetList.get(i));
                    }
                    xiTuPresetLayers = tmpList;
                }
                if (layers.containsKey("images")) {
                    JSONArray presetList = layers.getJSONArray("images");
                    List<String> tmpList = new ArrayList<>(presetList.size());
                    for (int i = 0; i < presetList.size(); ++i) {
                        tmpList.add((String) presetList.get(i));
                    }
                    xiTuImagesLayers = tmpList;
                }
            }
        }


        if (thisConfig.containsKey("image_catalogs")) {
            JSONArray dataArray = thisConfig.getJSONArray("image_catalogs");
            if (dataArray != null) {
                List<ImageCatalogEntity> tmpList = new ArrayList<>(dataArray.size());
                for (Object catalog : dataArray) {
                    if (catalog instanceof JSONObject) {
                        ImageCatalogEntity entity = JSON.toJavaObject((JSONObject) catalog, ImageCatalogEntity.class);
                        if (entity != null) {
                            tmpList.add(entity);
                        }
                    }
                }
                // An array that yields no catalogs keeps the previous list, so the list never
                // becomes empty.
                if (tmpList.size() > 0) {
                    imageCatalogs = tmpList;
                }
            }
        }

        if (thisConfig.containsKey("wx_mp_id")) {
            wxMpId = thisConfig.getString("wx_mp_id");
        }

        if (thisConfig.containsKey("show_attribution")) {
            showAttribution = thisConfig.getBoolean("show_attribution");
        }

        // The list is cleared before it is refilled, so the new reasons replace the old ones
        // instead of being appended.
        if (thisConfig.containsKey("tco_refund_reasons")) {
            tcoRefundReasons.clear();
            JSONArray dataArray = thisConfig.getJSONArray("tco_refund_reasons");
            for (Object reason : dataArray) {
                tcoRefundReasons.add((String) reason);
            }
        }
        if (thisConfig.containsKey("ping")) {
            JSONObject pingConfig = thisConfig.getJSONObject("ping");
            if (pingConfig.containsKey("gap")) {
                // getIntValue gives a primitive int; this value is in seconds and is converted by
                // getPingIntervalMs.
                pingGapSec = pingConfig.getIntValue("gap");
            }
        }

        // Listeners are notified only after every field, including share availability, has been
        // updated, so a handler reading any getter sees the new config.
        ShareAvailability.update(thisConfig);

        EventPublisher.publishEvent("AppConfigChanged", null);
    }

    public static long showAppUpdateDialogIntervalSec() {
        return updateIntervalSec;
    }

    /**
     * Falls back to the installed version number when no version is set.
     */
    public static String latestAppVersion() {
        return latestVersion != null ? latestVersion : CKUtil.getAppVersionNumber();
    }

    public static String appDownloadLink() {
        return downloadLink;
    }

    public static boolean autoDownloadLatestApk() {
        return autoDownloadLatestApk;
    }

    /**
     * An empty or missing configured value falls back to a built-in default; the same holds for
     * the account name below.
     */
    public static String getWeChatAccountID() {

        return TextUtils.isEmpty(wechatAccountId) ? "example_account" : wechatAccountId;
    }

    public static String getWeChatAccountName() {
        return TextUtils.isEmpty(wechatAccountName) ? "示例助手" : wechatAccountName;
    }


    public static String getHttpMapStyleUrl() {

        return mapStyleUrl;
    }

    public static boolean isOfflineNeedLogin() {
        return offlineNeedLogin;
    }

    /**
     * Returns a fresh copy of the keys in config order, or an empty list before any config
     * arrives.
     */
    public static List<String> getPoiExtraInfoKeys() {
        if (poiExtraInfo == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(poiExtraInfo.keySet());
    }

    /**
     * Returns null both before any config arrives and for an unknown key.
     */
    public static String getPoiExtraInfoTitle(String extraInfoKey) {
        return (poiExtraInfo == null) ? null : poiExtraInfo.get(extraInfoKey);
    }

    public static String getMapTips() {
        String tips;
        if (mapTips == null || mapTips.size() <= 0) {
            tips = null;
        } else {
            // The index is size times a random value in [0,1), truncated. For example, with 3 tips
            // and 0.7 this gives 2.1, so index 2; the index is always between 0 and size−1.
            tips = mapTips.get((int) (mapTips.size() * Math.random()));
            if (tips != null) {
                // for line break
                tips = tips.replace("\\n", "\n");
            }
        }
        return tips;
    }

    /**
     * Returns null until a config with a non-empty launch_ad array arrives.
     */
    static List<JSONObject> getLaunchAds() {
        return launchAds;
    }

    public static String getCkPoiImageUrl() {
        return ckPoiImageUrl;
    }

    public static String getOsmPoiImageUrl() {
        return osmPoiImageUrl;
    }

    public static String getUserAdBannerImageUrl() {
        return userAdBannerImageUrl;
    }

    public static String getResourcesHost() {
        return resourcesHost;
    }

    /**
     * Copies the layers into a new array on each call, and returns null if the config never
     * included them; the images variant below works the same way.
     */
    public static String[] getXiTuPresetLayers() {
        if (xiTuPresetLayers == null) {
            return null;
        }
        String[] tmpLayers = new String[xiTuPresetLayers.size()];
        int size = tmpLayers.length;
        for (int i = 0; i < size; ++i) {
            tmpLayers[i] = xiTuPresetLayers.get(i);
        }
        return tmpLayers;
    }

    public static String[] getXiTuImagesLayers() {
        if (xiTuImagesLayers == null) {
            return null;
        }
        String[] tmpLayers = new String[xiTuImagesLayers.size()];
        int size = tmpLayers.length;
        for (int i = 0; i < size; ++i) {
            tmpLayers[i] = xiTuImagesLayers.get(i);
        }
        return tmpLayers;
    }

    /**
     * Returns the live list, which holds at least the default catalog.
     */
    public static List<ImageCatalogEntity> getImageCatalogs() {
        return imageCatalogs;
    }

    public static String getWx_mp_id() {
        return wxMpId;
    }

    public static boolean getShowAttribution() {
        return showAttribution;
    }

    public static List<String> getTcoRefundReasons() {
        return tcoRefundReasons;
    }

    /**
     * Converts the configured gap from seconds to milliseconds; for example, 30 gives 30000, and
     * no config gives 0.
     */
    static int getPingIntervalMs() {
        return pingGapSec * 1000;
    }
}
