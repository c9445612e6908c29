/*
 * Builds query-parameter maps for video requests and sends them as GET requests through
 * BaseRequest. Only the play-info request takes a tag and a callback, and it adds the screen width
 * and height read through the application context. The three report methods pass a null tag and no
 * callback, and each goes through getWithRetry with the same value of 3.
 */
package com.garmetro.map.network;

import android.text.TextUtils;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

public final class VideoApi {
    public static void requestVideoPlayInfo(Object tag, String vid, String from, String presetId, String prevVid, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("w", String.valueOf(CKUtil.getScreenWidth(CKMapApplication.getContext())));
        params.put("h", String.valueOf(CKUtil.getScreenHeight(CKMapApplication.getContext())));
        params.put("vid", vid);
        params.put("from", from);
        params.put("preset_id", presetId);
        params.put("prev_vid", prevVid);
        BaseRequest.get(tag, AppConstants.URL_VIDEO_PLAY_INFO, params, callback);
    }

    public static void reportVideoInvalid(String vid, String reason) {
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", vid);
        // A null or empty reason leaves out the r key entirely rather than sending it blank.
        if (!TextUtils.isEmpty(reason)) {
            params.put("r", reason);
        }
        BaseRequest.getWithRetry(null, AppConstants.URL_REPORT_VIDEO_INVALID, params, 3);
    }

    public static void reportVideoFinish(String vid, String from) {
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", vid);
        params.put("ptype", from);
        BaseRequest.getWithRetry(null, AppConstants.URL_REPORT_VIDEO_FINISH, params, 3);
    }

    public static void reportVideoDuration(String vid, String from, boolean isLoop, long duration) {
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", vid);
        params.put("ptype", from);
        // The loop flag goes out as the string 1 or 0, and duration as its decimal text, so 15000
        // becomes "15000"; no unit conversion is applied here.
        params.put("replay", isLoop ? "1" : "0");
        params.put("duration", String.valueOf(duration));
        BaseRequest.getWithRetry(null, AppConstants.URL_REPORT_VIDEO_DURATION, params, 3);
    }
}
