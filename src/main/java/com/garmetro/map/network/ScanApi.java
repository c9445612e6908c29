/*
 * Sends a scanned result and where the scan came from to the scan endpoint with a null tag,
 * leaving the response to the caller's raw callback.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class ScanApi {
    public static void scan(String result, String from, ResultCallback cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("result", result);
        params.put("from", from);
        BaseRequest.get(null, AppConstants.API_SCAN, params, cb);
    }
}
