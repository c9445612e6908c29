/*
 * Reporting calls that are sent and not awaited: messages, favourited custom POIs,
 * customer-service message clicks and category clicks. None takes a callback. The last two use
 * getWithRetry, so any resending is left to BaseRequest.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

public final class ReportApi {
    public static void reportMessage(String type, String message, HashMap<String, String> params) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("msg", message);
        // Extra params are merged after "type" and "msg", so an extra key with either name
        // overrides the argument value.
        if (params != null && params.size() > 0) {
            map.putAll(params);
        }
        BaseRequest.get(AppConstants.API_REPORT_MESSAGE, map, null);
    }

    public static void reportFavoriteCustomPoi(String pid, String name, double zoom, float lat, float lng) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pid", pid);
        map.put("name", name);
        // Zoom and coordinates pass through CKUtil formatters rather than String.valueOf.
        map.put("zoom", CKUtil.zoomToString(zoom));
        map.put("lat", CKUtil.coordToString(lat));
        map.put("lng", CKUtil.coordToString(lng));

        BaseRequest.get(AppConstants.API_REPORT_FAVORITE_CUSTOM_POI, map, null);
    }

    public static void reportCSClickMsg(String msgId, boolean handled) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg_id", msgId);
        // The timestamp is taken when the report is built, in epoch milliseconds.
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        // The boolean is encoded as "1" or "0".
        map.put("handled", handled ? "1" : "0");
        BaseRequest.getWithRetry(null, AppConstants.API_REPORT_CS_CLICK_MSG, map, 3);
    }

    public static void reportCategoryClick(String area, String city, String category) {
        int retries = 3;
        HashMap<String, String> params = new HashMap<>();
        params.put("area", area);
        params.put("city", city);
        params.put("name", category);
        BaseRequest.getWithRetry(null, AppConstants.API_REPORT_CATEGORY_CLICK, params, retries, 5000L);
    }
}
