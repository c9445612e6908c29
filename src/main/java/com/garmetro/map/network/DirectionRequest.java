/*
 * Builds a route request between two map features and sends it as a tagged GET, so it can be
 * cancelled through BaseRequest.cancelRequests with the same tag.
 */
package com.garmetro.map.network;

import android.text.TextUtils;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.directions.DirectionTimeModeEntity;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

public final class DirectionRequest {

    /**
     * Both features need geometry and properties set. The time fields are sent only when a time
     * mode is given. pref_id is always sent, as an empty string when prefId is null or empty.
     */
    public static void getDirection(Object tag, FeatureEntity origin, FeatureEntity destination, int mode, DirectionTimeModeEntity directionTimeModeEntity, String prefId, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("mode", getModeName(mode));
        // Each point goes out as a formatted coordinate string with the feature id and title
        // beside it, and a null id or title becomes an empty string in BaseRequest.get.
        hashMap.put("a", CKUtil.latLngToFormatString(origin.geometry.lat(), origin.geometry.lng()));
        hashMap.put("a_pid", origin.properties.id);
        hashMap.put("a_pname", origin.properties.title);
        hashMap.put("b", CKUtil.latLngToFormatString(destination.geometry.lat(), destination.geometry.lng()));
        hashMap.put("b_pid", destination.properties.id);
        hashMap.put("b_pname", destination.properties.title);
        if (directionTimeModeEntity != null) {
            hashMap.put("time", directionTimeModeEntity.timestamp + "");
            hashMap.put("time_mode", directionTimeModeEntity.time_mode);
            hashMap.put("time_zone_offset", directionTimeModeEntity.time_zone_offset + "");
        }
        // Example: a prefId of null or "" sends pref_id = "", while "fast" sends "fast".
        String prefIdOrEmpty = "";
        if (!TextUtils.isEmpty(prefId)) {
            prefIdOrEmpty = prefId;
        }
        hashMap.put("pref_id", prefIdOrEmpty);
        BaseRequest.get(tag, AppConstants.URL_GET_DIRECTION, hashMap, resultCallback);
    }

    /**
     * Maps the numeric mode to the server name: 2 is transit, 3 is driving, and every other value,
     * including 0 or negative numbers, falls back to walking.
     */
    private static String getModeName(int mode) {
        if (mode == 2) {
            return "transit";
        }
        return mode == 3 ? "driving" : "walking";
    }
}
