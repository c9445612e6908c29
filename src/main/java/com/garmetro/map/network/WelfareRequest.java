package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class WelfareRequest {

    /**
     * Both welfare calls send the caller's device_code, alongside the device_id that BaseRequest
     * adds to every request.
     */
    public static void getActivityWelfare(Object obj, String str, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("device_code", str);
        BaseRequest.get(obj, AppConstants.URL_GET_ACTIVITY_WELFARE, hashMap, resultCallback);
    }

    public static void receiveWelfare(Object obj, String str, String str2, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("device_code", str);
        hashMap.put("prize_id", str2);
        BaseRequest.get(obj, AppConstants.URL_RECEIVE_WELFARE, hashMap, resultCallback);
    }
}
