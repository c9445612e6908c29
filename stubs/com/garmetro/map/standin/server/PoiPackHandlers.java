/*
 * Stand-in for the app server's shake endpoints (network/NearbyPoiApi): the recommended POIs near
 * a point (data/pois.json), a POI pack drawn for a city or theme, one pack in full, the pack's
 * favourite and share counts and its web page (data/poi_packs.json). Counts that requests change
 * live in this class.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.network.NearbyPoiApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PoiPackHandlers {

    /** A shake recommends places within this distance of the user. */
    static final double NEARBY_RADIUS_M = 5000;
    static final int NEARBY_MAX = 10;
    /** Places graded this high are marked special. */
    static final double SPECIAL_GRADE = 4.7;
    static final String CODE_NO_PACK = "004001";

    /** Offers, shares and favourites counted since the server started, by pack id. */
    static final Map<String, Integer> offered = new HashMap<>();
    static final Map<String, Integer> shared = new HashMap<>();
    static final Map<String, Integer> favorited = new HashMap<>();

    private PoiPackHandlers() {}

    public static void register(StandinServer server) {
        server.route(NearbyPoiApi.API_NEARBY_POIS, PoiPackHandlers::nearbyPois);
        server.route(NearbyPoiApi.API_BASIC_POI_PACK, PoiPackHandlers::basicPack);
        server.route(NearbyPoiApi.API_POI_PACK, PoiPackHandlers::fullPack);
        server.route(NearbyPoiApi.API_FAVORITE_POI_PACK, request -> count(request, favorited));
        server.route(NearbyPoiApi.API_SHARE_POI_PACK, request -> count(request, shared));
        server.route("/poi_pack/pack_web_view", PoiPackHandlers::packPage);
    }

    /** {"results": [{poi, desc, special}]}: places of the general and detail kinds, nearest first. */
    static Object nearbyPois(ServerRequest request) throws IOException {
        final double lat = request.doubleParam("lat", Double.NaN);
        final double lng = request.doubleParam("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return Reply.error(Reply.CODE_BAD_REQUEST, "缺少位置");
        }
        Set<String> infoTypes = new HashSet<>();
        for (Object t : Data.object("poi_types.json").getJSONObject("categories").getJSONArray("info")) {
            infoTypes.add(((JSONObject) t).getString("type"));
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject poi : Places.pois()) {
            if (infoTypes.contains(poi.getJSONObject("properties").getString("type"))) continue;
            double distance = Data.distance(lat, lng, Places.lat(poi), Places.lng(poi));
            if (distance > NEARBY_RADIUS_M) continue;
            poi.getJSONObject("properties").put("distance", Math.round(distance));
            found.add(poi);
        }
        found.sort(Comparator.comparingLong((JSONObject f) -> f.getJSONObject("properties").getLongValue("distance")));
        JSONArray results = new JSONArray();
        for (JSONObject poi : found.subList(0, Math.min(NEARBY_MAX, found.size()))) {
            JSONObject p = poi.getJSONObject("properties");
            JSONObject item = new JSONObject(true);
            item.put("poi", poi);
            JSONArray tags = p.getJSONArray("tags");
            item.put("desc", tags == null || tags.isEmpty() ? PoiHandlers.address(p) : String.join("、", tags.toJavaList(String.class)));
            item.put("special", p.getDoubleValue("grade") >= SPECIAL_GRADE);
            results.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("results", results);
        return Reply.ok(data);
    }

    /**
     * {"poi_pack": basic fields}: among the packs of the theme (any when none is given) and of the
     * city (else its area; any place when in_china=1), the one offered least so far, which counts
     * one more offer; so shaking again draws the next pack.
     */
    static Object basicPack(ServerRequest request) throws IOException {
        String theme = request.param("theme", "");
        String city = request.param("city", "");
        String area = request.param("area", "");
        boolean anywhere = "1".equals(request.param("in_china"));
        List<JSONObject> ofTheme = new ArrayList<>();
        for (JSONObject pack : packs()) {
            if (theme.isEmpty() || theme.equals(pack.getString("theme"))) ofTheme.add(pack);
        }
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject pack : ofTheme) {
            if (anywhere || city.equals(pack.getString("citycode"))) candidates.add(pack);
        }
        if (candidates.isEmpty() && !anywhere) {
            for (JSONObject pack : ofTheme) {
                if (area.equals(pack.getString("areacode"))) candidates.add(pack);
            }
        }
        if (candidates.isEmpty()) {
            return Reply.error(CODE_NO_PACK, "这里暂时没有这个主题的地点合集");
        }
        JSONObject least = candidates.get(0);
        for (JSONObject pack : candidates) {
            if (pack.getIntValue("offered_count") < least.getIntValue("offered_count")) least = pack;
        }
        offered.merge(least.getString("pack_id"), 1, Integer::sum);
        JSONObject data = new JSONObject(true);
        data.put("poi_pack", basic(pack(least.getString("pack_id"))));
        return Reply.ok(data);
    }

    /** {"poi_pack": the full pack with its places}; offered=1 counts one more offer. */
    static Object fullPack(ServerRequest request) throws IOException {
        String packId = request.param("pack_id", "");
        if (pack(packId) == null) {
            return Reply.error(CODE_NO_PACK, "地点合集不存在");
        }
        if ("1".equals(request.param("offered"))) {
            offered.merge(packId, 1, Integer::sum);
        }
        JSONObject pack = pack(packId);
        JSONObject full = basic(pack);
        full.put("desc", pack.getString("desc"));
        full.put("tags", pack.getJSONArray("tags"));
        full.put("guide_url", pack.getString("guide_url"));
        full.put("video_url", pack.getString("video_url"));
        full.put("shared_count", pack.getIntValue("shared_count"));
        JSONArray pois = new JSONArray();
        for (Object o : pack.getJSONArray("pois")) {
            JSONObject item = (JSONObject) o;
            JSONObject poi = Places.poi(item.getString("pid"));
            if (poi == null) continue;
            JSONObject entry = new JSONObject(true);
            entry.put("reason", item.getString("reason"));
            entry.put("rate", item.getFloatValue("rate"));
            entry.put("poi", poi);
            pois.add(entry);
        }
        full.put("pois", pois);
        JSONObject data = new JSONObject(true);
        data.put("poi_pack", full);
        return Reply.ok(data);
    }

    static Object count(ServerRequest request, Map<String, Integer> counts) throws IOException {
        String packId = request.param("pack_id", "");
        if (pack(packId) == null) {
            return Reply.error(CODE_NO_PACK, "地点合集不存在");
        }
        JSONObject data = new JSONObject(true);
        data.put("count", counts.merge(packId, 1, Integer::sum));
        return Reply.ok(data);
    }

    /** The pack's web page (its share link and guide): title, text and places. */
    static Object packPage(ServerRequest request) throws IOException {
        JSONObject pack = pack(request.param("pack_id", ""));
        if (pack == null) {
            return Reply.status(404, "no such pack");
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(pack.getString("title"))).append("</title></head><body><h1>")
                .append(escape(pack.getString("title"))).append("</h1><p>").append(escape(pack.getString("desc"))).append("</p><ol>");
        for (Object o : pack.getJSONArray("pois")) {
            JSONObject item = (JSONObject) o;
            JSONObject poi = Places.poi(item.getString("pid"));
            if (poi == null) continue;
            html.append("<li>").append(escape(poi.getJSONObject("properties").getString("title")))
                    .append("：").append(escape(item.getString("reason"))).append("</li>");
        }
        html.append("</ol></body></html>");
        return Reply.bytes("text/html; charset=utf-8", html.toString().getBytes("UTF-8"));
    }

    /** The packs with media paths made absolute and the counts of this run added. */
    static List<JSONObject> packs() throws IOException {
        List<JSONObject> packs = new ArrayList<>();
        String base = StandinServer.url();
        for (Object o : Data.array("poi_packs.json")) {
            JSONObject pack = ConfigHandlers.withBase((JSONObject) o);
            for (String key : new String[]{"image", "author_img"}) {
                String value = pack.getString(key);
                if (value != null && value.startsWith("/")) pack.put(key, base + value);
            }
            String id = pack.getString("pack_id");
            pack.put("offered_count", pack.getIntValue("offered_count") + offered.getOrDefault(id, 0));
            pack.put("shared_count", pack.getIntValue("shared_count") + shared.getOrDefault(id, 0));
            packs.add(pack);
        }
        return packs;
    }

    static JSONObject pack(String packId) throws IOException {
        for (JSONObject pack : packs()) {
            if (pack.getString("pack_id").equals(packId)) return pack;
        }
        return null;
    }

    static JSONObject basic(JSONObject pack) {
        JSONObject basic = new JSONObject(true);
        for (String key : new String[]{"pack_id", "title", "image", "offered_count", "author_name", "author_img"}) {
            basic.put(key, pack.get(key));
        }
        return basic;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
