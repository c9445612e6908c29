/*
 * Stand-in for the app server's configuration endpoints (remote app config, area data and its
 * version, POI types, category config, map styles, offline packs, the app update package),
 * answered from data/.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.IOException;

public final class ConfigHandlers {

    private ConfigHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.URL_GET_CONFIG, ConfigHandlers::config);
        server.routePrefix("/download/", ConfigHandlers::download);
        server.route(AppConstants.URL_GET_VERSION, ConfigHandlers::areas);
        server.route(AppConstants.URL_CLEAN_AREA_DATA, request -> Reply.ok(null));
        server.route(AppConstants.API_POI_TYPES, ConfigHandlers::poiTypes);
        server.route(AppConstants.URL_GET_CATEGORY_CONFIG, ConfigHandlers::categoryConfig);
        server.route(AppConstants.API_MAP_STYLES_CONFIG, request -> withBase(Data.object("map_styles.json")));
        server.route(AppConstants.API_OFFLINE_CONFIG, request -> withBase(Data.object("offline_config.json")));
        server.routePrefix("/map/styles/", request -> Reply.json(withBase(Data.object("styles/" + request.pathAfter("/map/styles/")))));
    }

    /** "{base}" in data files stands for this server's base URL. */
    static JSONObject withBase(JSONObject value) {
        return JSON.parseObject(value.toJSONString().replace("{base}", StandinServer.url()));
    }

    /**
     * The remote config: data/config.json, the latest version from data/version.json, and the
     * launch ads that fit the requesting build, city and screen (a_r = "width:height").
     */
    static Object config(ServerRequest request) throws IOException {
        JSONObject config = withBase(Data.object("config.json"));
        JSONObject version = Data.object("version.json").getJSONObject("android");
        JSONObject latest = new JSONObject(true);
        latest.put("android", version.getString("version"));
        latest.put("auto_download", version.getBooleanValue("auto_download"));
        config.put("latest_app_version", latest);
        config.put("android_download_link", StandinServer.url() + "/download/" + version.getString("file"));

        int build = request.intParam("build_number", 0);
        String city = request.param("_c", "");
        double ratio = screenRatio(request.param("a_r"));
        JSONArray ads = new JSONArray();
        for (Object o : config.getJSONArray("launch_ad")) {
            JSONObject ad = (JSONObject) o;
            if (build < ad.getIntValue("build_number_from") || build > ad.getIntValue("build_number_to")) continue;
            JSONArray cities = ad.getJSONArray("citycodes");
            if (!city.isEmpty() && !"_".equals(city) && cities != null && !cities.isEmpty() && !cities.contains(city)) continue;
            JSONObject images = (JSONObject) ad.remove("images");
            String best = null;
            double bestGap = Double.MAX_VALUE;
            for (String key : images.keySet()) {
                double gap = Math.abs(screenRatio(key) - ratio);
                if (gap < bestGap) {
                    bestGap = gap;
                    best = images.getString(key);
                }
            }
            ad.put("image_link", best == null ? null : (best.startsWith("/") ? StandinServer.url() + best : best));
            ads.add(ad);
        }
        config.put("launch_ad", ads);
        return config;
    }

    /** /download/FILE (the config's android_download_link): the package data/version.json names, from data/download/. */
    static Object download(ServerRequest request) throws IOException {
        String file = request.pathAfter("/download/");
        if (!file.equals(Data.object("version.json").getJSONObject("android").getString("file"))) {
            return Reply.status(404, "no such file: " + file);
        }
        return Reply.bytes("application/vnd.android.package-archive", Data.bytes("download/" + file));
    }

    /** "1080:1920" or "9:16" as width/height; 9/16 when it does not parse. */
    private static double screenRatio(String text) {
        if (text != null) {
            String[] parts = text.split(":");
            try {
                if (parts.length == 2 && Double.parseDouble(parts[1]) > 0) {
                    return Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return 9.0 / 16.0;
    }

    /** Area data: the whole set when the app's version differs, else code 001304 ("up to date"). */
    static Object areas(ServerRequest request) throws IOException {
        JSONObject areas = Data.object("areas.json");
        if (areas.getString("version").equals(request.param("version"))) {
            return Reply.error("001304", "已是最新");
        }
        return areas;
    }

    /** POI types: the whole set when the app's version differs, else code 001304. */
    static Object poiTypes(ServerRequest request) throws IOException {
        JSONObject types = Data.object("poi_types.json");
        if (types.getString("version").equals(request.param("version"))) {
            return Reply.error("001304", "已是最新");
        }
        return types;
    }

    /**
     * The search categories of a city: the city's own entry in data/categories.json, else its
     * area's, else the default one; code 900 when the city is unknown.
     */
    static Object categoryConfig(ServerRequest request) throws IOException {
        String area = request.param("area", "");
        String city = request.param("city", "");
        JSONObject all = withBase(Data.object("categories.json"));
        JSONObject found = all.getJSONObject("cities").getJSONObject(city);
        if (found == null) found = all.getJSONObject("areas").getJSONObject(area);
        if (found == null) {
            if (!city.isEmpty() && Places.city(city) == null) {
                return Reply.error("900", "没有该城市的分类");
            }
            found = all.getJSONObject("default");
        }
        found.put("citycode", city);
        found.put("areacode", area.isEmpty() ? Places.areaOf(city) : area);
        return found;
    }
}
