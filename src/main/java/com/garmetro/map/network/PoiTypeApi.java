/*
 * Requests the POI type list for a given version string. The callback is raw-typed, so the caller
 * decides how the response is parsed.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class PoiTypeApi {
    public static void getPoiTypes(String version, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("version", version);
        BaseRequest.get(AppConstants.API_POI_TYPES, params, callback);
    }
}
