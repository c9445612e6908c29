/*
 * Sends the given version string as an untagged GET to the version endpoint, together with
 * BaseRequest's shared fields, and leaves the reply to the caller's callback.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class VersionRequest {

    public static void getVersion(String version, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("version", version);
        BaseRequest.get(AppConstants.URL_GET_VERSION, hashMap, resultCallback);
    }
}
