/*
 * Stand-in for the app server's audio-guide endpoint (network/AudioApi): the POIs of an audio
 * are the POIs of pois.json within the audio's radius around its point (data/audios.json),
 * nearest first; an unknown audio answers code 000404.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.network.AudioApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AudioHandlers {

    private AudioHandlers() {}

    public static void register(StandinServer server) {
        server.route(AudioApi.API_AUDIO_POIS, request -> audioPois(request.param("audio_id", "")));
    }

    static Reply audioPois(String audioId) throws IOException {
        for (Object item : Data.array("audios.json")) {
            JSONObject audio = (JSONObject) item;
            if (!audio.getString("id").equals(audioId)) continue;
            double lat = audio.getDoubleValue("lat");
            double lng = audio.getDoubleValue("lng");
            List<JSONObject> near = new ArrayList<>();
            for (JSONObject poi : Places.pois()) {
                if (Data.distance(lat, lng, Places.lat(poi), Places.lng(poi)) <= audio.getDoubleValue("radius")) {
                    near.add(poi);
                }
            }
            near.sort(Comparator.comparingDouble(poi -> Data.distance(lat, lng, Places.lat(poi), Places.lng(poi))));
            JSONObject data = new JSONObject(true);
            data.put("desc", audio.getString("desc"));
            data.put("pois", new JSONArray(new ArrayList<Object>(near)));
            return Reply.ok(data);
        }
        return Reply.error(Reply.CODE_NOT_FOUND, "没有这个音频");
    }
}
