/*
 * Stand-in for the app server's audio-guide-of-an-area endpoint (network/AudioApi.API_AUDIO_AREA,
 * called by AudioManager2.getAudioDataForArea): the tabs of data/audio_guide.json whose areacode
 * is the requested one, each with its audio sets; a set's audios are those of data/audios.json
 * named in it, each with its file under /media/audio/. An area without tabs answers no tabs.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.network.AudioApi;

import java.io.IOException;

public final class AudioAreaHandlers {

    private AudioAreaHandlers() {}

    public static void register(StandinServer server) {
        server.route(AudioApi.API_AUDIO_AREA, request -> audioArea(request.param("areacode", "")));
    }

    static Reply audioArea(String areaCode) throws IOException {
        JSONArray tabs = new JSONArray();
        for (Object item : Data.array("audio_guide.json")) {
            JSONObject tab = (JSONObject) item;
            if (!tab.getString("areacode").equals(areaCode)) continue;
            JSONObject outTab = new JSONObject(true);
            outTab.put("tab_id", tab.getString("tab_id"));
            outTab.put("name", tab.getString("name"));
            outTab.put("citycodes", tab.getJSONArray("citycodes"));
            JSONArray sets = new JSONArray();
            for (Object s : tab.getJSONArray("audio_set")) {
                JSONObject set = (JSONObject) s;
                JSONObject outSet = new JSONObject(true);
                for (String key : new String[]{"set_id", "name", "lat", "lng"}) outSet.put(key, set.get(key));
                outSet.put("tab_id", tab.getString("tab_id"));
                outSet.put("areacode", areaCode);
                outSet.put("image", MediaHandlers.absolute(set.getString("image")));
                JSONArray audios = new JSONArray();
                for (Object id : set.getJSONArray("audio")) {
                    JSONObject audio = audio((String) id);
                    if (audio != null) audios.add(audio);
                }
                outSet.put("audio", audios);
                outSet.put("count", audios.size() + "个讲解");
                sets.add(outSet);
            }
            outTab.put("audio_set", sets);
            tabs.add(outTab);
        }
        JSONObject data = new JSONObject(true);
        data.put("areacode", areaCode);
        data.put("tabs", tabs);
        return Reply.ok(data);
    }

    private static JSONObject audio(String id) throws IOException {
        for (Object item : Data.array("audios.json")) {
            JSONObject audio = (JSONObject) item;
            if (!audio.getString("id").equals(id)) continue;
            JSONObject out = new JSONObject(true);
            out.put("id", id);
            out.put("name", audio.getString("name"));
            out.put("subname", audio.getString("desc"));
            JSONObject resource = new JSONObject(true);
            resource.put("url", StandinServer.url() + "/media/audio/" + id + ".mp3");
            out.put("audio", resource);
            return out;
        }
        return null;
    }
}
