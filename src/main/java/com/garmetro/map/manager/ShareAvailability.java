package com.garmetro.map.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The remote-config switches and links the older screens read: POI-pack sharing and topics, the
 * PC2018 entrance, the single launch and route ads, and the map's zoom range. AppConfig hands each
 * parsed config to update before it announces AppConfigChanged; as there, a key the config lacks
 * keeps its earlier value.
 */
public final class ShareAvailability {
    private static boolean canSharePoiPack = false;
    private static String showPC2018;
    private static String[] poiPackTopics;
    private static String launchAdLink;
    private static String launchAdTargetLink;
    private static int launchAdDuration;
    private static String launchAdAction;
    private static String routeAdLink;
    private static String routeAdTargetLink;
    private static double mapMaxZoom = 20;
    private static double mapMinZoom = 0;

    private ShareAvailability() {
    }

    static void update(JSONObject config) {
        if (config.containsKey("can_share_poi_pack")) {
            canSharePoiPack = config.getBooleanValue("can_share_poi_pack");
        }
        if (config.containsKey("show_pc2018")) {
            showPC2018 = config.getString("show_pc2018");
        }
        if (config.containsKey("poi_pack_topics")) {
            JSONArray topics = config.getJSONArray("poi_pack_topics");
            poiPackTopics = topics == null ? null : topics.toArray(new String[0]);
        }
        if (config.containsKey("launch_ad_link")) {
            launchAdLink = config.getString("launch_ad_link");
            launchAdTargetLink = config.getString("launch_ad_target_link");
            launchAdDuration = config.getIntValue("launch_ad_duration");
            launchAdAction = config.getString("launch_ad_action");
        }
        if (config.containsKey("route_ad_link")) {
            routeAdLink = config.getString("route_ad_link");
            routeAdTargetLink = config.getString("route_ad_target_link");
        }
        JSONObject mapConfig = config.getJSONObject("map");
        if (mapConfig != null) {
            if (mapConfig.containsKey("max_zoom")) {
                mapMaxZoom = mapConfig.getDoubleValue("max_zoom");
            }
            if (mapConfig.containsKey("min_zoom")) {
                mapMinZoom = mapConfig.getDoubleValue("min_zoom");
            }
        }
    }

    public static boolean canSharePoiPack() {
        return canSharePoiPack;
    }

    /**
     * "all", "kr" or anything else (hidden); null until a config names it.
     */
    public static String getShowPC2018() {
        return showPC2018;
    }

    /**
     * Null when the config sends no topics.
     */
    public static String[] getPoiPackTopics() {
        return poiPackTopics;
    }

    public static String getLaunchAdLink() {
        return launchAdLink;
    }

    public static String getLaunchAdTargetLink() {
        return launchAdTargetLink;
    }

    public static int getLaunchAdDuration() {
        return launchAdDuration;
    }

    public static String getLaunchAdAction() {
        return launchAdAction;
    }

    public static String getRouteAdLink() {
        return routeAdLink;
    }

    public static String getRouteAdTargetLink() {
        return routeAdTargetLink;
    }

    public static double getMapMaxZoom() {
        return mapMaxZoom;
    }

    public static double getMapMinZoom() {
        return mapMinZoom;
    }
}
