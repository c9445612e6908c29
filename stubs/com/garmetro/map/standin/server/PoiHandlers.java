/*
 * Stand-in for the app server's POI endpoints: POI, city and area searches (keyword, type, area
 * and city filters, near/grade ordering, paging), a POI's feature and detail page, the products
 * of a city or near a point, and the POIs as the map style's GeoJSON source, all from
 * data/pois.json, data/areas.json and data/products.json.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PoiHandlers {

    static final int PAGE_SIZE = 10;
    /** A "near" search keeps POIs within this distance of the given point. */
    static final double NEAR_RADIUS_M = 10000;

    private PoiHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.URL_SEARCH_POI, request -> searchPoi(request, Field.ANY));
        server.route(AppConstants.URL_SEARCH_MORE_NAME_POI, request -> searchPoi(request, Field.NAME));
        server.route(AppConstants.URL_SEARCH_MORE_ADDRESS_POI, request -> searchPoi(request, Field.ADDRESS));
        server.route(AppConstants.URL_SEARCH_ROUTE_POI, request -> searchPoi(request, Field.ANY));
        server.route(AppConstants.URL_SEARCH_POST_BRIEF_POI, request -> briefPoi(request, Field.ANY));
        server.route(AppConstants.URL_SEARCH_POST_NAME_BRIEF_POI, request -> briefPoi(request, Field.NAME));
        server.route(AppConstants.URL_SEARCH_POST_ADDRESS_BRIEF_POI, request -> briefPoi(request, Field.ADDRESS));
        server.route(AppConstants.URL_SEARCH_CITY, PoiHandlers::searchCity);
        server.route(AppConstants.URL_SEARCH_AREA_AND_CITY, PoiHandlers::searchAreaAndCity);
        server.route(AppConstants.API_POI_FEATURE, PoiHandlers::poiFeature);
        server.routePrefix(AppConstants.POI_DETAIL_PATH_PREFIX, PoiHandlers::poiDetailPage);
        server.route(AppConstants.API_PRODUCT, request -> products(request, false));
        server.route(AppConstants.API_NEAR_PRODUCT, request -> products(request, true));
        server.route("/map/ckdata.geojson", request -> Reply.json(mapFeatures()));
    }

    /**
     * The POIs as the map style's "ckdata" GeoJSON source: each with the properties that the map's
     * CK POI features carry (see MapFeature.toJsonProperties), its zoom as minzoom.
     */
    static JSONObject mapFeatures() {
        JSONArray features = new JSONArray();
        for (JSONObject poi : Places.pois()) {
            JSONObject p = poi.getJSONObject("properties");
            JSONObject properties = new JSONObject(true);
            properties.put("ckdata_type", "poi");
            properties.put("pid", p.getString("id"));
            properties.put("areaCode", p.getString("areacode"));
            properties.put("cityCode", p.getString("citycode"));
            properties.put("name", p.getString("title"));
            properties.put("type", p.getString("type"));
            properties.put("minzoom", p.getIntValue("zoom"));
            properties.put("maxzoom", p.getIntValue("maxzoom"));
            features.add(Places.feature(Places.lat(poi), Places.lng(poi), properties));
        }
        JSONObject collection = new JSONObject(true);
        collection.put("type", "FeatureCollection");
        collection.put("features", features);
        return collection;
    }

    enum Field { ANY, NAME, ADDRESS }

    /**
     * Whether the POI matches the keyword in the given field(s): every word of it, but any one of
     * them for a name search (the escalation when the keyword finds nothing).
     */
    static boolean matches(JSONObject poi, String keyword, Field field, Map<String, String> typeNames) {
        if (keyword == null || keyword.trim().isEmpty()) return true;
        JSONObject p = poi.getJSONObject("properties");
        StringBuilder text = new StringBuilder();
        if (field != Field.ADDRESS) {
            text.append(p.getString("title")).append(' ').append(p.getString("title_local")).append(' ').append(p.getString("title_en")).append(' ');
        }
        if (field != Field.NAME) text.append(address(p)).append(' ');
        if (field == Field.ANY) {
            JSONArray tags = p.getJSONArray("tags");
            if (tags != null) for (Object tag : tags) text.append(tag).append(' ');
            String typeName = typeNames.get(p.getString("type"));
            if (typeName != null) text.append(typeName);
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        boolean any = false, all = true;
        for (String word : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            any |= haystack.contains(word);
            all &= haystack.contains(word);
        }
        return field == Field.NAME ? any : all;
    }

    /** A POI's address (properties.extra_info.address). */
    static String address(JSONObject properties) {
        JSONObject extra = properties.getJSONObject("extra_info");
        return extra == null ? null : extra.getString("address");
    }

    static Map<String, String> typeNames() throws IOException {
        Map<String, String> names = new HashMap<>();
        JSONObject categories = Data.object("poi_types.json").getJSONObject("categories");
        for (String category : categories.keySet()) {
            for (Object t : categories.getJSONArray(category)) {
                names.put(((JSONObject) t).getString("type"), ((JSONObject) t).getString("name"));
            }
        }
        return names;
    }

    /** The POIs a search request selects, in the order asked for (before paging). */
    static List<JSONObject> select(ServerRequest request, Field field) throws IOException {
        String area = request.param("area", "");
        String city = request.param("city", "");
        String keyword = request.param("q", "");
        Set<String> types = new HashSet<>();
        for (String key : new String[]{"type", "type_coll"}) {
            String value = request.param(key, "");
            if (!value.isEmpty()) types.addAll(Arrays.asList(value.split(",")));
        }
        final String centerId = request.param("pid", "");
        final JSONObject center = centerId.isEmpty() ? null : Places.poi(centerId);
        boolean near = "1".equals(request.param("near"));
        final double lat = request.doubleParam("lat", Double.NaN);
        final double lng = request.doubleParam("lng", Double.NaN);
        boolean hasPoint = !Double.isNaN(lat) && !Double.isNaN(lng) && !(lat == 0 && lng == 0);

        Map<String, String> typeNames = typeNames();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject poi : Places.pois()) {
            JSONObject p = poi.getJSONObject("properties");
            // an address names its own city: the address search looks in every city
            if (field != Field.ADDRESS && !city.isEmpty() && !city.equals(p.getString("citycode"))) continue;
            if (city.isEmpty() && !area.isEmpty() && !area.equals(p.getString("areacode"))) continue;
            if (!types.isEmpty() && !types.contains(p.getString("type"))) continue;
            if (center != null && centerId.equals(p.getString("id"))) continue;
            if (!matches(poi, keyword, field, typeNames)) continue;
            if (near && hasPoint && Data.distance(lat, lng, Places.lat(poi), Places.lng(poi)) > NEAR_RADIUS_M) continue;
            found.add(poi);
        }
        if ("grade".equals(request.param("order"))) {
            found.sort(Comparator.comparingDouble((JSONObject f) -> -f.getJSONObject("properties").getDoubleValue("grade")));
        } else if (center != null) {
            found.sort(Comparator.comparingDouble((JSONObject f) -> Data.distance(Places.lat(center), Places.lng(center), Places.lat(f), Places.lng(f))));
        } else if (near && hasPoint) {
            found.sort(Comparator.comparingDouble((JSONObject f) -> Data.distance(lat, lng, Places.lat(f), Places.lng(f))));
        }
        if (hasPoint) {
            for (JSONObject f : found) {
                f.getJSONObject("properties").put("distance", Math.round(Data.distance(lat, lng, Places.lat(f), Places.lng(f))));
            }
        }
        return found;
    }

    /** {"page", "hasMore", "count", "features"}: one page of the selected POIs as GeoJSON features. */
    static Object searchPoi(ServerRequest request, Field field) throws IOException {
        List<JSONObject> found = select(request, field);
        int page = Math.max(1, request.intParam("page", 1));
        JSONArray features = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JSONObject f = found.get(i);
            JSONObject p = f.getJSONObject("properties");
            JSONObject city = Places.city(p.getString("citycode"));
            if (city != null) {
                p.put("cityname", city.getString("city"));
                p.put("areaname", city.getString("area"));
            }
            f.put("products", productsOfPoi(p.getString("id")));
            features.add(f);
        }
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("hasMore", found.size() > page * PAGE_SIZE);
        data.put("count", found.size());
        data.put("type", "FeatureCollection");
        data.put("features", features);
        return data;
    }

    /** The brief form (id, title, codes, type, lat, lng) of one page of the selected POIs. */
    static Object briefPoi(ServerRequest request, Field field) throws IOException {
        List<JSONObject> found = select(request, field);
        int page = Math.max(1, request.intParam("page", 1));
        JSONArray features = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JSONObject f = found.get(i);
            JSONObject p = f.getJSONObject("properties");
            JSONObject brief = new JSONObject(true);
            brief.put("id", p.getString("id"));
            brief.put("title", p.getString("title"));
            brief.put("citycode", p.getString("citycode"));
            brief.put("areacode", p.getString("areacode"));
            brief.put("type", p.getString("type"));
            brief.put("lat", Places.lat(f));
            brief.put("lng", Places.lng(f));
            features.add(brief);
        }
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("hasMore", found.size() > page * PAGE_SIZE);
        data.put("count", found.size());
        data.put("features", features);
        return data;
    }

    private static boolean placeMatches(String keyword, String... names) {
        String k = keyword.toLowerCase(Locale.ROOT).trim();
        if (k.isEmpty()) return false;
        for (String name : names) {
            if (name != null && name.toLowerCase(Locale.ROOT).contains(k)) return true;
        }
        return false;
    }

    /** {"cities": [citycode...]}: the cities whose name, code or area name contains the keyword. */
    static Object searchCity(ServerRequest request) {
        String q = request.param("q", "");
        JSONArray cities = new JSONArray();
        for (JSONObject city : Places.cities()) {
            if (placeMatches(q, city.getString("city"), city.getString("citycode"), city.getString("area"))) {
                cities.add(city.getString("citycode"));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("cities", cities);
        return data;
    }

    /** {"result": [{"code","type"}...]}: matching areas (type "area") then matching cities (type "city"). */
    static Object searchAreaAndCity(ServerRequest request) {
        String q = request.param("q", "");
        JSONArray result = new JSONArray();
        for (Object o : Places.areas()) {
            JSONObject area = (JSONObject) o;
            if (placeMatches(q, area.getString("area"), area.getString("areacode"), area.getString("pinyin"))) {
                result.add(region(area.getString("areacode"), "area"));
            }
        }
        for (JSONObject city : Places.cities()) {
            if (placeMatches(q, city.getString("city"), city.getString("citycode"))) {
                result.add(region(city.getString("citycode"), "city"));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("result", result);
        return data;
    }

    private static JSONObject region(String code, String type) {
        JSONObject region = new JSONObject(true);
        region.put("code", code);
        region.put("type", type);
        return region;
    }

    /** {"poi": feature}: one POI with its city names and products; 000404 when unknown. */
    static Object poiFeature(ServerRequest request) throws IOException {
        JSONObject poi = Places.poi(request.param("pid", ""));
        if (poi == null) return Reply.error(Reply.CODE_NOT_FOUND, "地点不存在");
        JSONObject p = poi.getJSONObject("properties");
        JSONObject city = Places.city(p.getString("citycode"));
        if (city != null) {
            p.put("cityname", city.getString("city"));
            p.put("areaname", city.getString("area"));
        }
        poi.put("products", productsOfPoi(p.getString("id")));
        JSONObject data = new JSONObject(true);
        data.put("poi", poi);
        return data;
    }

    /** The web page of a POI: {prefix}{areacode}/{id}. */
    static Object poiDetailPage(ServerRequest request) throws IOException {
        String[] parts = request.pathAfter(AppConstants.POI_DETAIL_PATH_PREFIX).split("/");
        JSONObject poi = parts.length == 2 ? Places.poi(parts[1]) : null;
        if (poi == null || !parts[0].equals(poi.getJSONObject("properties").getString("areacode"))) {
            return Reply.status(404, "no such place");
        }
        JSONObject p = poi.getJSONObject("properties");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(p.getString("title"))).append("</title></head><body><h1>").append(escape(p.getString("title")))
                .append("</h1><p>").append(escape(p.getString("title_local"))).append(" · ").append(escape(p.getString("title_en")))
                .append("</p><p>地址：").append(escape(address(p))).append("</p><p>评分：").append(p.getDoubleValue("grade")).append("</p>");
        JSONArray products = productsOfPoi(p.getString("id"));
        if (!products.isEmpty()) {
            html.append("<h2>相关产品</h2><ul>");
            for (Object o : products) {
                JSONObject product = (JSONObject) o;
                html.append("<li>").append(escape(product.getString("title"))).append(" ").append(escape(product.getString("price"))).append("</li>");
            }
            html.append("</ul>");
        }
        html.append("</body></html>");
        return Reply.bytes("text/html; charset=utf-8", html.toString().getBytes("UTF-8"));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JSONArray allProducts() throws IOException {
        JSONArray products = Data.array("products.json");
        for (Object o : products) {
            JSONObject product = (JSONObject) o;
            String thumbnail = product.getString("thumbnail");
            if (thumbnail != null && thumbnail.startsWith("/")) product.put("thumbnail", StandinServer.url() + thumbnail);
        }
        return products;
    }

    static JSONArray productsOfPoi(String pid) throws IOException {
        JSONArray result = new JSONArray();
        for (Object o : allProducts()) {
            JSONObject product = (JSONObject) o;
            if (product.getJSONArray("pids").contains(pid)) result.add(product);
        }
        return result;
    }

    /**
     * {"local": {...}, "general": {...}}: a page of the city's products bound to places ("local";
     * with a point, those whose places lie within 5 km, nearest first) and of its general ones.
     */
    static Object products(ServerRequest request, boolean near) throws IOException {
        String city = request.param("city", "");
        int page = Math.max(1, request.intParam("page", 1));
        final double lat = request.doubleParam("lat", Double.NaN);
        final double lng = request.doubleParam("lng", Double.NaN);
        List<JSONObject> local = new ArrayList<>();
        List<JSONObject> general = new ArrayList<>();
        for (Object o : allProducts()) {
            JSONObject product = (JSONObject) o;
            if (!city.equals(product.getString("city"))) continue;
            if (product.getBooleanValue("is_general")) {
                general.add(product);
            } else if (!near || nearestLocation(product, lat, lng) <= 5000) {
                local.add(product);
            }
        }
        if (near) local.sort(Comparator.comparingDouble((JSONObject p) -> nearestLocation(p, lat, lng)));
        JSONObject data = new JSONObject(true);
        JSONObject cityJson = Places.city(city);
        data.put("local", productPage(cityJson == null ? "当地产品" : cityJson.getString("city") + "当地产品", local, page));
        data.put("general", productPage("通用产品", general, page));
        return data;
    }

    private static double nearestLocation(JSONObject product, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (Object o : product.getJSONArray("locations")) {
            JSONArray loc = (JSONArray) o;
            best = Math.min(best, Data.distance(lat, lng, loc.getDoubleValue(1), loc.getDoubleValue(0)));
        }
        return best;
    }

    private static JSONObject productPage(String title, List<JSONObject> products, int page) {
        JSONObject result = new JSONObject(true);
        result.put("title", title);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(products.size(), page * PAGE_SIZE); i++) list.add(products.get(i));
        result.put("products", list);
        result.put("has_more", products.size() > page * PAGE_SIZE);
        result.put("count", products.size());
        return result;
    }
}
