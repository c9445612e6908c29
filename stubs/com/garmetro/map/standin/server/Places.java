/*
 * Part of the stand-in for the app's backend (see StandinServer): the areas, cities and POIs of
 * the data set (data/areas.json, data/pois.json), looked up by code and by position.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class Places {

    private Places() {}

    /** Every city, each with its "areacode" and its area's name under "area". */
    public static List<JSONObject> cities() {
        List<JSONObject> cities = new ArrayList<>();
        for (Object a : areas()) {
            JSONObject area = (JSONObject) a;
            for (Object c : area.getJSONArray("cities")) {
                JSONObject city = (JSONObject) c;
                city.put("areacode", area.getString("areacode"));
                city.put("area", area.getString("area"));
                cities.add(city);
            }
        }
        return cities;
    }

    public static JSONArray areas() {
        try {
            return Data.object("areas.json").getJSONArray("areas");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JSONObject area(String areacode) {
        for (Object a : areas()) {
            if (((JSONObject) a).getString("areacode").equals(areacode)) return (JSONObject) a;
        }
        return null;
    }

    public static JSONObject city(String citycode) {
        for (JSONObject city : cities()) {
            if (city.getString("citycode").equals(citycode)) return city;
        }
        return null;
    }

    /** The area code of a city, or null. */
    public static String areaOf(String citycode) {
        JSONObject city = city(citycode);
        return city == null ? null : city.getString("areacode");
    }

    /** The city whose centre is nearest to the point. */
    public static JSONObject nearestCity(double lat, double lng) {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject city : cities()) {
            double d = Data.distance(lat, lng, city.getDoubleValue("lat"), city.getDoubleValue("lng"));
            if (d < bestDistance) {
                bestDistance = d;
                best = city;
            }
        }
        return best;
    }

    /** All POIs as GeoJSON features (a fresh copy). */
    public static List<JSONObject> pois() {
        try {
            List<JSONObject> pois = new ArrayList<>();
            for (Object o : Data.array("pois.json")) pois.add((JSONObject) o);
            return pois;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JSONObject poi(String id) {
        for (JSONObject f : pois()) {
            if (f.getJSONObject("properties").getString("id").equals(id)) return f;
        }
        return null;
    }

    public static double lat(JSONObject feature) {
        return feature.getJSONObject("geometry").getJSONArray("coordinates").getDoubleValue(1);
    }

    public static double lng(JSONObject feature) {
        return feature.getJSONObject("geometry").getJSONArray("coordinates").getDoubleValue(0);
    }

    /** A city as a GeoJSON feature of type "city" (search answers list cities this way). */
    public static JSONObject cityFeature(JSONObject city) {
        JSONObject properties = new JSONObject(true);
        properties.put("id", city.getString("citycode") + ".city");
        properties.put("title", city.getString("city"));
        properties.put("type", "city");
        properties.put("citycode", city.getString("citycode"));
        properties.put("areacode", city.getString("areacode"));
        properties.put("cityname", city.getString("city"));
        properties.put("areaname", city.getString("area"));
        properties.put("zoom", city.getIntValue("zoom"));
        properties.put("maxzoom", city.getIntValue("maxzoom"));
        return feature(city.getDoubleValue("lat"), city.getDoubleValue("lng"), properties);
    }

    public static JSONObject feature(double lat, double lng, JSONObject properties) {
        JSONObject geometry = new JSONObject(true);
        geometry.put("type", "Point");
        JSONArray coordinates = new JSONArray();
        coordinates.add(lng);
        coordinates.add(lat);
        geometry.put("coordinates", coordinates);
        JSONObject feature = new JSONObject(true);
        feature.put("type", "Feature");
        feature.put("geometry", geometry);
        feature.put("properties", properties);
        return feature;
    }
}
