/*
 * Fetches offline and map-style configuration with no query parameters, passing the caller's
 * callback straight to BaseRequest, so the response is handled there or by the caller.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

public final class MapConfigApi {
    public static void getOfflineConfig(ResultCallback<CKHTTPJsonResponse> callback) {
        BaseRequest.get(AppConstants.API_OFFLINE_CONFIG, null, callback);
    }

    public static void getMapStylesConfig(ResultCallback<CKHTTPJsonResponse> callback) {
        BaseRequest.get(AppConstants.API_MAP_STYLES_CONFIG, null, callback);
    }
}
