/*
 * Builds parameter maps for the chat token and CS info endpoints and sends each as an untagged GET
 * through BaseRequest.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class ChatRequest {

    /**
     * user_type is "device" when isDevice is true, otherwise "user". app_key is sent only when force_new
     * is "1".
     */
    public static void getChatToken(String userId, boolean isDevice, boolean forceNew, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("user_id", userId);
        hashMap.put("user_type", isDevice ? "device" : "user");
        hashMap.put("force_new", forceNew ? "1" : "0");
        if (forceNew) {
            hashMap.put("app_key", "YOUR_CHAT_APP_KEY");
        }
        BaseRequest.get(AppConstants.URL_GET_CHAT_TOKEN, hashMap, resultCallback);
    }

    /**
     * Only user_id and the shared fields from BaseRequest are sent.
     */
    public static void getCSInfo(String userId, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("user_id", userId);
        BaseRequest.get(AppConstants.URL_GET_CS_INFO, hashMap, resultCallback);
    }
}
