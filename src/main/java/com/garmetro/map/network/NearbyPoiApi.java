package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

/**
 * The shake screens' requests: the POIs around a point, a POI pack drawn at random (optionally of
 * one theme), one pack in full, and the pack favourite and share counts. The tag lets the caller
 * cancel with BaseRequest.cancelRequests.
 */
public final class NearbyPoiApi {
    public static final String API_NEARBY_POIS = AppConstants.baseUrl + "poi_pack/nearby_pois";
    public static final String API_BASIC_POI_PACK = AppConstants.baseUrl + "poi_pack/basic_pack";
    public static final String API_POI_PACK = AppConstants.baseUrl + "poi_pack/pack";
    public static final String API_FAVORITE_POI_PACK = AppConstants.baseUrl + "poi_pack/favorite";
    public static final String API_SHARE_POI_PACK = AppConstants.baseUrl + "poi_pack/share";

    /**
     * Answers {"results": [NearPoiEntity...]}.
     */
    public static void getNearbyPoiPack(Object tag, String areacode, String citycode, double lat, double lng, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("area", areacode);
        params.put("city", citycode);
        params.put("lat", CKUtil.coordToString(lat));
        params.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(tag, API_NEARBY_POIS, params, callback);
    }

    /**
     * Answers {"poi_pack": BasicPoiPackEntity}; a null theme means any theme.
     */
    public static void getBasicPoiPack(Object tag, boolean inChina, String areacode, String citycode, String theme, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("in_china", inChina ? "1" : "0");
        params.put("area", areacode);
        params.put("city", citycode);
        params.put("theme", theme);
        BaseRequest.get(tag, API_BASIC_POI_PACK, params, callback);
    }

    /**
     * Answers {"poi_pack": PoiPackEntity}; offered counts the request as one more offer of the
     * pack.
     */
    public static void getPoiPack(Object tag, String packId, boolean offered, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pack_id", packId);
        params.put("offered", offered ? "1" : "0");
        BaseRequest.get(tag, API_POI_PACK, params, callback);
    }

    /**
     * Fire and forget, retried like the other report calls.
     */
    public static void favoritePoiPack(String packId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pack_id", packId);
        BaseRequest.getWithRetry(null, API_FAVORITE_POI_PACK, params, 3);
    }

    public static void sharePoiPack(String packId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pack_id", packId);
        BaseRequest.getWithRetry(null, API_SHARE_POI_PACK, params, 3);
    }
}
