/*
 * Requests the app configuration with one untagged GET, passing the screen size string as a_r
 * alongside BaseRequest's shared fields.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class ConfigRequest {

    public static void getConfig(String screenSize, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("a_r", screenSize);
        BaseRequest.get(AppConstants.URL_GET_CONFIG, hashMap, resultCallback);
    }
}
