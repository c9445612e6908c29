/*
 * Requests one POI's feature data by pid and area, forwarding both values unchanged and leaving
 * the response to the caller's callback.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class PoiApi {
    public static void getPoiFeature(String pid, String area, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", pid);
        params.put("area", area);
        BaseRequest.get(AppConstants.API_POI_FEATURE, params, callback);
    }
}
