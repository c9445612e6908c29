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
     * mode is given. pref_id is always sent, as an empty string when str is null or empty.
     */
    public static void getDirection(Object obj, FeatureEntity featureEntity, FeatureEntity featureEntity2, int i, DirectionTimeModeEntity directionTimeModeEntity, String str, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("mode", getModeName(i));
        hashMap.put("a", CKUtil.latLngToFormatString(featureEntity.geometry.lat(), featureEntity.geometry.lng()));
        hashMap.put("a_pid", featureEntity.properties.id);
        hashMap.put("a_pname", featureEntity.properties.title);
        hashMap.put("b", CKUtil.latLngToFormatString(featureEntity2.geometry.lat(), featureEntity2.geometry.lng()));
        hashMap.put("b_pid", featureEntity2.properties.id);
        hashMap.put("b_pname", featureEntity2.properties.title);
        if (directionTimeModeEntity != null) {
            hashMap.put("time", directionTimeModeEntity.timestamp + "");
            hashMap.put("time_mode", directionTimeModeEntity.time_mode);
            hashMap.put("time_zone_offset", directionTimeModeEntity.time_zone_offset + "");
        }
        String str2 = "";
        if (!TextUtils.isEmpty(str)) {
            str2 = str;
        }
        hashMap.put("pref_id", str2);
        BaseRequest.get(obj, AppConstants.URL_GET_DIRECTION, hashMap, resultCallback);
    }

    /**
     * 2 maps to transit and 3 to driving. Every other value, including 0 and 1, falls back to
     * walking.
     */
    private static String getModeName(int i) {
        if (i == 2) {
            return "transit";
        }
        return i == 3 ? "driving" : "walking";
    }
}
