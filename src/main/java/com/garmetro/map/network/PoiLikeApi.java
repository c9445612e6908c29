package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

/**
 * Likes and unlikes of a POI by the signed-in user (the old home's detail card).
 */
public final class PoiLikeApi {

    public static final String API_LIKE_POI = AppConstants.baseUrl + "api/like_poi";

    /**
     * like true likes the POI, false takes the like back.
     */
    public static void setLikePoi(String pid, String featureId, String area, String ckid, boolean like, ResultCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pid", pid);
        map.put("fid", featureId);
        map.put("area", area);
        map.put("ckid", ckid);
        map.put("like", like ? "1" : "0");
        BaseRequest.post(API_LIKE_POI, map, callback);
    }
}
