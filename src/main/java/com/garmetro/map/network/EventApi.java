/*
 * Sends show and action event counts for a POI as GET requests. The two methods differ only in
 * their endpoint and in whether they send "sources" or "actions". The counts arrive already as
 * strings and, like pid and area, are forwarded unchanged.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class EventApi {
    public static void sendShowEvent(String pid, String area, String sources, String counts, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", pid);
        params.put("area", area);
        params.put("sources", sources);
        params.put("counts", counts);
        BaseRequest.get(AppConstants.API_SHOW_EVENT, params, callback);
    }

    public static void sendActionEvent(String pid, String area, String actions, String counts, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", pid);
        params.put("area", area);
        params.put("actions", actions);
        params.put("counts", counts);
        BaseRequest.get(AppConstants.API_ACTION_EVENT, params, callback);
    }
}
