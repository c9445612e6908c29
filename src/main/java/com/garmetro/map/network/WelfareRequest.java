/*
 * Fetches and claims activity welfare for a device code through tagged GETs, so either request can
 * be cancelled with BaseRequest.cancelRequests.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class WelfareRequest {

    public static void getActivityWelfare(Object tag, String deviceCode, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("device_code", deviceCode);
        BaseRequest.get(tag, AppConstants.URL_GET_ACTIVITY_WELFARE, hashMap, resultCallback);
    }

    /**
     * Claims one prize: device_code and prize_id are always sent, and a null value becomes an
     * empty string.
     */
    public static void receiveWelfare(Object tag, String deviceCode, String prizeId, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("device_code", deviceCode);
        hashMap.put("prize_id", prizeId);
        BaseRequest.get(tag, AppConstants.URL_RECEIVE_WELFARE, hashMap, resultCallback);
    }
}
