/*
 * Requests image lists for a surf catalog, preset, brand, location or related image, plus share
 * info and share reports. Each list request builds its own map, then addScreenSize adds the
 * current screen width and height before BaseRequest sends it with the caller's tag and raw
 * callback. Share info and share reports do not add the screen size.
 */
package com.garmetro.map.network;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

public final class SurfImageApi {
    /**
     * Changes and returns the same map, so the reassignment at each call site still holds that one
     * object. The screen size is read from the application context on every call, so each request
     * reports the size at that moment.
     */
    private static HashMap<String, String> addScreenSize(HashMap<String, String> params) {
        params.put("w", String.valueOf(CKUtil.getScreenWidth(CKMapApplication.getContext())));
        params.put("h", String.valueOf(CKUtil.getScreenHeight(CKMapApplication.getContext())));
        return params;
    }

    public static void requestSurfImages(Object tag, String catalog_id, int page, boolean isInitReq, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("catalog_id", catalog_id);
        // The boolean is sent as "1" or "0".
        params.put("init_req", isInitReq ? "1" : "0");
        params = addScreenSize(params);
        BaseRequest.get(tag, AppConstants.API_SURF_IMAGES, params, callback);
    }

    public static void requestPresetImages(Object tag, String preset_id, String from, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("preset_id", preset_id);
        params.put("from", from);
        params = addScreenSize(params);
        BaseRequest.get(tag, AppConstants.API_PRESET_IMAGES, params, callback);
    }

    public static void requestBrandImages(Object tag, String brand_id, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("brand_id", brand_id);
        params = addScreenSize(params);
        BaseRequest.get(tag, AppConstants.API_BRAND_IMAGES, params, callback);
    }

    /**
     * In this signature the callback comes before page, unlike the other list requests, where page
     * comes first.
     */
    public static void requestLocationImages(Object tag, double lat, double lng, double zoom, ResultCallback callback, int page) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("lat", CKUtil.coordToString(lat));
        params.put("lng", CKUtil.coordToString(lng));
        // Zoom goes through CKUtil.zoomToString and coordinates through coordToString, as in
        // ReportApi.
        params.put("zoom", CKUtil.zoomToString(zoom));
        params = addScreenSize(params);
        BaseRequest.get(tag, AppConstants.API_LOCATION_IMAGES, params, callback);
    }

    public static void requestRelatedImages(Object tag, String img_id, String from, int page, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("img_id", img_id);
        params.put("from", from);
        params = addScreenSize(params);
        BaseRequest.get(tag, AppConstants.API_RELATED_IMAGES, params, callback);
    }

    public static void requestImageShareInfo(String id, String type, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("type", type);
        // No screen size is added here, and the tag is null.
        BaseRequest.get(null, AppConstants.API_IMAGE_SHARE_INFO, params, callback);
    }

    /**
     * path is sent under the key "url". No callback is passed, so
     * the result is never observed.
     */
    public static void reportImageShare(Object tag, String action, String type, String id, String text, String path) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("type", type);
        params.put("id", id);
        params.put("text", text);
        params.put("url", path);
        BaseRequest.get(tag, AppConstants.API_REPORT_IMAGE_SHARE, params, null);
    }
}
