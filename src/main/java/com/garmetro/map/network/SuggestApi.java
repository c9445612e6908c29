/*
 * Word-suggestion lookups and conversions between coordinates and words. Each call puts its inputs
 * into a fresh map and forwards the caller's tag and raw callback to BaseRequest.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

public final class SuggestApi {
    public static void getW3Suggest(Object tag, String keyword, ResultCallback cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("input", keyword);
        BaseRequest.get(tag, AppConstants.API_W3_SUGGEST, params, cb);
    }

    /**
     * Takes lng before lat, so callers must keep that order.
     */
    public static void convertCoordinateToWord(Object tag, String from, double lng, double lat, ResultCallback cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        // Each value goes under its own named key, so the lng-before-lat argument order has no
        // effect on the request.
        params.put("lat", CKUtil.coordToString(lat));
        params.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(tag, AppConstants.API_COORDINATE_TO_WORD, params, cb);
    }

    public static void convertWordToCoordinate(Object tag, String id, ResultCallback cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        BaseRequest.get(tag, AppConstants.API_WORD_TO_COORDINATE, params, cb);
    }
}
