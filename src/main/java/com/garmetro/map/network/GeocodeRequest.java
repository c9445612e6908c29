/*
 * Sends a coordinate pair as lat and lng strings with an untagged GET to either the
 * reverse-geocode or the area-code endpoint. Both methods build the same parameters and differ
 * only in URL.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;
import java.util.Map;

public final class GeocodeRequest {

    /**
     * Coordinates are converted with CKUtil.coordToString, so the server gets that text form
     * rather than the raw double.
     */
    public static void reverseGeocode(double lat, double lng, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("lat", CKUtil.coordToString(lat));
        hashMap.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(AppConstants.URL_REVERSE_GEOCODE, hashMap, resultCallback);
    }

    public static void getAreaCode(double lat, double lng, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        Map hashMap = new HashMap();
        hashMap.put("lat", CKUtil.coordToString(lat));
        hashMap.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(AppConstants.URL_GET_AREA_CODE, hashMap, resultCallback);
    }
}
