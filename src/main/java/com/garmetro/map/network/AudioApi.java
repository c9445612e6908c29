package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

/**
 * The POIs an audio of the audio guide talks about (AudioPlayActivity), and the audio guide of
 * an area: its tabs with their audio sets (AudioManager2.getAudioDataForArea).
 */
public final class AudioApi {

    public static final String API_AUDIO_POIS = AppConstants.baseUrl + "api/audio/pois";
    public static final String API_AUDIO_AREA = AppConstants.baseUrl + "api/audio/area";

    public static void getAudioPoisData(Object tag, String audioId, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("audio_id", audioId);
        BaseRequest.get(tag, API_AUDIO_POIS, params, callback);
    }

    public static void getAudioAreaData(Object tag, String areaCode, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("areacode", areaCode);
        BaseRequest.get(tag, API_AUDIO_AREA, params, callback);
    }
}
