package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class ChatRequest {

    /**
     * user_type is "device" when z is true, otherwise "user". app_key is sent only when force_new
     * is "1".
     */
    public static void getChatToken(String str, boolean z, boolean z2, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("user_id", str);
        hashMap.put("user_type", z ? "device" : "user");
        hashMap.put("force_new", z2 ? "1" : "0");
        if (z2) {
            hashMap.put("app_key", "YOUR_CHAT_APP_KEY");
        }
        BaseRequest.get(AppConstants.URL_GET_CHAT_TOKEN, hashMap, resultCallback);
    }

    public static void getCSInfo(String str, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("user_id", str);
        BaseRequest.get(AppConstants.URL_GET_CS_INFO, hashMap, resultCallback);
    }
}
