package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

/**
 * Reports a POI whose position is wrong, with the position the app shows for it (the old home's
 * correction dialog).
 */
public final class PoiReportApi {

    public static final String API_REPORT_POI = AppConstants.baseUrl + "api/report_poi";

    public static void reportPoi(String pid, String area, String lat, String lon, ResultCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pid", pid);
        map.put("area", area);
        map.put("lat", lat);
        map.put("lng", lon);
        BaseRequest.post(API_REPORT_POI, map, callback);
    }
}
