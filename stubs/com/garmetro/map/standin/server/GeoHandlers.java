/*
 * Stand-in for the app server's geo endpoints: reverse geocoding (nearest place), area codes of a
 * point, directions between two points (walking, transit on the lines of data/transit.json,
 * driving) and three-word addresses (an invertible code of a ~3 m grid cell).
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GeoHandlers {

    /** Beyond this distance from every city a point is outside the served areas. */
    static final double SERVED_RADIUS_M = 300000;

    private GeoHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.URL_REVERSE_GEOCODE, GeoHandlers::reverseGeocode);
        server.route(AppConstants.URL_GET_AREA_CODE, GeoHandlers::areaCode);
        server.route(AppConstants.URL_GET_DIRECTION, GeoHandlers::direction);
        server.route(AppConstants.API_COORDINATE_TO_WORD, GeoHandlers::coordinateToWord);
        server.route(AppConstants.API_WORD_TO_COORDINATE, GeoHandlers::wordToCoordinate);
        server.route(AppConstants.API_W3_SUGGEST, GeoHandlers::suggest);
    }

    private static double[] point(ServerRequest request) {
        double lat = request.doubleParam("lat", Double.NaN);
        double lng = request.doubleParam("lng", Double.NaN);
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
    }

    /** {"result": {"full_address", "citycode", "areacode"}}: the nearest POI's address, or the place near it. */
    static Object reverseGeocode(ServerRequest request) {
        double[] p = point(request);
        if (p == null) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少坐标");
        JSONObject city = Places.nearestCity(p[0], p[1]);
        if (Data.distance(p[0], p[1], city.getDoubleValue("lat"), city.getDoubleValue("lng")) > SERVED_RADIUS_M) {
            return Reply.error(Reply.CODE_NOT_FOUND, "不在服务范围内");
        }
        JSONObject nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (JSONObject poi : Places.pois()) {
            double d = Data.distance(p[0], p[1], Places.lat(poi), Places.lng(poi));
            if (d < nearestDistance) {
                nearestDistance = d;
                nearest = poi;
            }
        }
        String address;
        if (nearest != null && nearestDistance <= 150) {
            address = PoiHandlers.address(nearest.getJSONObject("properties"));
        } else if (nearest != null && nearestDistance <= 3000) {
            address = city.getString("area") + city.getString("city") + nearest.getJSONObject("properties").getString("title") + "附近";
        } else {
            address = city.getString("area") + city.getString("city");
        }
        JSONObject result = new JSONObject(true);
        result.put("full_address", address);
        result.put("citycode", city.getString("citycode"));
        result.put("areacode", city.getString("areacode"));
        JSONObject data = new JSONObject(true);
        data.put("result", result);
        return data;
    }

    /**
     * {"area", "cities"}: the area of the nearest city, and the cities of that area within 150 km,
     * nearest first. Outside the served areas: an empty area and no cities.
     */
    static Object areaCode(ServerRequest request) {
        final double[] p = point(request);
        if (p == null) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少坐标");
        JSONObject nearest = Places.nearestCity(p[0], p[1]);
        JSONObject data = new JSONObject(true);
        List<JSONObject> cities = new ArrayList<>();
        if (Data.distance(p[0], p[1], nearest.getDoubleValue("lat"), nearest.getDoubleValue("lng")) <= SERVED_RADIUS_M) {
            for (JSONObject city : Places.cities()) {
                if (city.getString("areacode").equals(nearest.getString("areacode"))
                        && Data.distance(p[0], p[1], city.getDoubleValue("lat"), city.getDoubleValue("lng")) <= 150000) {
                    cities.add(city);
                }
            }
            if (!cities.contains(nearest)) cities.add(nearest);
            cities.sort((a, b) -> Double.compare(
                    Data.distance(p[0], p[1], a.getDoubleValue("lat"), a.getDoubleValue("lng")),
                    Data.distance(p[0], p[1], b.getDoubleValue("lat"), b.getDoubleValue("lng"))));
            data.put("area", nearest.getString("areacode"));
        } else {
            data.put("area", "");
        }
        JSONArray codes = new JSONArray();
        for (JSONObject city : cities) codes.add(city.getString("citycode"));
        data.put("cities", codes);
        return data;
    }

    // ---- directions ----

    /**
     * A route between a and b ("lat,lng"). mode walking/driving: along the two legs of a street
     * corner; transit: walk to the nearest station of a line of data/transit.json that also
     * passes near b, ride, walk on; of several such lines the one of the preference (pref_id
     * less_walk: least walking, else the quickest). time_mode arrival: a plan that arrives at time.
     * Failure codes as the app reads them: 003101 too close, 003102 too far, 003103 try other
     * modes (no line serves both ends), 003104 outside the areas.
     */
    static Object direction(ServerRequest request) throws IOException {
        double[] a = Data.latLng(request.param("a"));
        double[] b = Data.latLng(request.param("b"));
        if (a == null || b == null) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少起点或终点");
        String mode = request.param("mode", "walking");
        double straight = Data.distance(a[0], a[1], b[0], b[1]);
        JSONObject cityA = Places.nearestCity(a[0], a[1]);
        JSONObject cityB = Places.nearestCity(b[0], b[1]);
        if (Data.distance(a[0], a[1], cityA.getDoubleValue("lat"), cityA.getDoubleValue("lng")) > SERVED_RADIUS_M
                || Data.distance(b[0], b[1], cityB.getDoubleValue("lat"), cityB.getDoubleValue("lng")) > SERVED_RADIUS_M) {
            return directionError("003104", "暂不支持该地区的路线");
        }
        if (straight < 30) return directionError("003101", "起点和终点太近");
        if ("walking".equals(mode) && straight > 20000) return directionError("003102", "距离太远，不适合步行");
        if ("driving".equals(mode) && (straight > 800000 || !cityA.getString("areacode").equals(cityB.getString("areacode")))) {
            return directionError("003102", "距离太远");
        }
        String aName = request.param("a_pname", "起点");
        String bName = request.param("b_pname", "终点");
        long departAt = request.intParam("time", 0) > 0 ? Long.parseLong(request.param("time")) : System.currentTimeMillis() / 1000;
        int tzOffset = request.intParam("time_zone_offset", request.intParam("_tz", 0));
        String selected = request.param("pref_id", "fastest");

        JSONObject route = plan(mode, a, b, aName, bName, departAt, tzOffset, selected);
        if (route != null && "arrival".equals(request.param("time_mode"))) {
            // the same plan, leaving its duration before the time asked
            route = plan(mode, a, b, aName, bName, departAt - cost(route, "fastest"), tzOffset, selected);
        }
        if (route == null) return directionError("003103", "附近没有公共交通，请试试步行或驾车");
        JSONObject data = new JSONObject(true);
        data.put("result_id", UUID.randomUUID().toString());
        data.put("is_vague_polyline", false);
        data.put("from_service", "atob");
        JSONArray routes = new JSONArray();
        routes.add(route);
        data.put("routes", routes);
        JSONObject time = new JSONObject(true);
        time.put("timestamp", departAt);
        time.put("time_zone_offset", tzOffset);
        time.put("time_mode", request.param("time_mode", "departure"));
        JSONArray validModes = new JSONArray();
        validModes.add("departure");
        validModes.add("arrival");
        time.put("valid_modes", validModes);
        data.put("time", time);
        JSONArray prefs = new JSONArray();
        if ("transit".equals(mode)) {
            prefs.add(pref("fastest", "时间短", selected));
            prefs.add(pref("less_walk", "少步行", selected));
        }
        data.put("prefs", prefs);
        return data;
    }

    /** The route of the mode leaving at departAt; null for transit when no line serves both ends. */
    private static JSONObject plan(String mode, double[] a, double[] b, String aName, String bName, long departAt, int tz, String pref) throws IOException {
        if ("transit".equals(mode)) return transitRoute(a, b, aName, bName, departAt, tz, pref);
        boolean driving = "driving".equals(mode);
        return streetRoute(a, b, aName, bName, driving ? "DRIVING" : "WALKING", driving ? 8.3 : 1.3, departAt, tz);
    }

    /** What the preference keeps low: metres walked for less_walk, else seconds. */
    private static int cost(JSONObject route, String pref) {
        JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
        if (!"less_walk".equals(pref)) return leg.getJSONObject("duration").getIntValue("value");
        int walked = 0;
        for (Object step : leg.getJSONArray("steps")) {
            if ("WALKING".equals(((JSONObject) step).getString("travel_mode"))) walked += ((JSONObject) step).getJSONObject("distance").getIntValue("value");
        }
        return walked;
    }

    private static JSONObject pref(String id, String name, String selected) {
        JSONObject pref = new JSONObject(true);
        pref.put("id", id);
        pref.put("name", name);
        pref.put("enabled", true);
        pref.put("selected", id.equals(selected));
        return pref;
    }

    private static Reply directionError(String code, String msg) {
        return Reply.error(code, msg);
    }

    /** Two straight legs meeting at the corner (a.lat, b.lng). */
    static JSONObject streetRoute(double[] a, double[] b, String aName, String bName, String travelMode, double speed, long departAt, int tz) {
        double[] corner = {a[0], b[1]};
        JSONArray steps = new JSONArray();
        int total = 0;
        int seconds = 0;
        double[] from = a;
        for (double[] to : new double[][]{corner, b}) {
            int d = (int) Math.round(Data.distance(from[0], from[1], to[0], to[1]));
            if (d == 0) continue;
            int t = (int) Math.ceil(d / speed);
            String verb = "WALKING".equals(travelMode) ? "步行" : "行驶";
            steps.add(step(travelMode, "向" + heading(from, to) + verb + d + "米", steps.isEmpty() ? "straight" : turn(a, corner, b), from, to, d, t));
            total += d;
            seconds += t;
            from = to;
        }
        return route(a, b, aName, bName, new double[][]{a, corner, b}, steps, total, seconds, departAt, tz,
                "WALKING".equals(travelMode) ? "步行" : "驾车", null);
    }

    /** Of the lines with a station near a and one near b, the route the preference asks for; null when no line serves both ends. */
    static JSONObject transitRoute(double[] a, double[] b, String aName, String bName, long departAt, int tz, String pref) throws IOException {
        JSONObject best = null;
        for (Object o : Data.array("transit.json")) {
            JSONObject line = (JSONObject) o;
            JSONArray stations = line.getJSONArray("stations");
            int from = nearestStation(stations, a);
            int to = nearestStation(stations, b);
            if (from == to) continue;
            if (Data.distance(a[0], a[1], lat(stations, from), lng(stations, from)) <= 1500
                    && Data.distance(b[0], b[1], lat(stations, to), lng(stations, to)) <= 1500) {
                JSONObject route = lineRoute(line, from, to, a, b, aName, bName, departAt, tz);
                if (best == null || cost(route, pref) < cost(best, pref)) best = route;
            }
        }
        return best;
    }

    /** Walk to station bestFrom of bestLine, ride to its station bestTo, walk on. */
    private static JSONObject lineRoute(JSONObject bestLine, int bestFrom, int bestTo, double[] a, double[] b, String aName, String bName, long departAt, int tz) {
        JSONArray stations = bestLine.getJSONArray("stations");
        double[] board = {lat(stations, bestFrom), lng(stations, bestFrom)};
        double[] alight = {lat(stations, bestTo), lng(stations, bestTo)};
        JSONArray steps = new JSONArray();
        List<double[]> points = new ArrayList<>();
        points.add(a);
        int d1 = (int) Math.round(Data.distance(a[0], a[1], board[0], board[1]));
        int t1 = (int) Math.ceil(d1 / 1.3);
        steps.add(step("WALKING", "步行" + d1 + "米到" + stations.getJSONObject(bestFrom).getString("name") + "站", "straight", a, board, d1, t1));

        int step = bestTo > bestFrom ? 1 : -1;
        int rideMeters = 0;
        JSONArray rideStations = new JSONArray();
        List<double[]> ridePoints = new ArrayList<>();
        for (int i = bestFrom; ; i += step) {
            double[] s = {lat(stations, i), lng(stations, i)};
            if (!ridePoints.isEmpty()) {
                double[] prev = ridePoints.get(ridePoints.size() - 1);
                rideMeters += (int) Math.round(Data.distance(prev[0], prev[1], s[0], s[1]));
            }
            ridePoints.add(s);
            JSONObject st = stations.getJSONObject(i);
            JSONObject station = new JSONObject(true);
            station.put("name", st.getString("name"));
            station.put("sid", st.getString("sid"));
            station.put("show_id", st.getString("show_id"));
            JSONObject loc = new JSONObject(true);
            loc.put("lat", s[0]);
            loc.put("lng", s[1]);
            station.put("loc", loc);
            rideStations.add(station);
            if (i == bestTo) break;
        }
        points.addAll(ridePoints);
        int headway = bestLine.getIntValue("headway");
        int wait = headway / 2;
        int rideSeconds = (int) Math.ceil(rideMeters / (bestLine.getDoubleValue("speed_kmh") / 3.6)) + 30 * (rideStations.size() - 1);
        long boardAt = departAt + t1 + wait;
        JSONObject ride = step("TRANSIT", "乘坐" + bestLine.getString("name") + "，往" + stations.getJSONObject(bestTo).getString("name") + "方向",
                "transit", board, alight, rideMeters, wait + rideSeconds);
        ride.getJSONObject("polyline").put("points", encode(ridePoints));
        JSONObject fare = bestLine.getJSONObject("fare");
        String fareId = bestLine.getString("id") + "_basic";
        ride.put("basic_fare_id", fareId);
        JSONObject details = new JSONObject(true);
        details.put("headsign", stations.getJSONObject(step > 0 ? stations.size() - 1 : 0).getString("name"));
        details.put("num_stops", rideStations.size() - 1);
        details.put("headway", headway);
        JSONObject line = new JSONObject(true);
        line.put("name", bestLine.getString("name"));
        line.put("short_name", bestLine.getString("short_name"));
        line.put("color", bestLine.getString("color"));
        line.put("vehicle", bestLine.getJSONObject("vehicle"));
        details.put("line", line);
        details.put("departure_stop", stop(stations.getJSONObject(bestFrom)));
        details.put("arrival_stop", stop(stations.getJSONObject(bestTo)));
        details.put("departure_time", time(boardAt, tz));
        details.put("arrival_time", time(boardAt + rideSeconds, tz));
        details.put("is_origin_departure", bestFrom == 0 || bestFrom == stations.size() - 1);
        details.put("is_origin_arrival", bestTo == 0 || bestTo == stations.size() - 1);
        details.put("stations", rideStations);
        ride.put("transit_details", details);
        steps.add(ride);

        int d3 = (int) Math.round(Data.distance(alight[0], alight[1], b[0], b[1]));
        int t3 = (int) Math.ceil(d3 / 1.3);
        if (d3 > 0) {
            steps.add(step("WALKING", "出站后步行" + d3 + "米到达" + bName, "straight", alight, b, d3, t3));
            points.add(b);
        }
        JSONObject fareJson = fare(fare, fareId, bestLine.getString("short_name"));
        JSONArray basicFares = new JSONArray();
        basicFares.add(fareJson);
        JSONObject route = route(a, b, aName, bName, points.toArray(new double[0][]), steps, d1 + rideMeters + d3,
                t1 + wait + rideSeconds + t3, departAt, tz, bestLine.getString("short_name"), fareJson);
        route.put("basic_fares", basicFares);
        JSONArray tags = new JSONArray();
        tags.add(bestLine.getString("short_name"));
        route.put("tags", tags);
        return route;
    }

    private static JSONObject fare(JSONObject fare, String fareId, String lineName) {
        JSONObject json = new JSONObject(true);
        json.put("currency", fare.getString("currency"));
        json.put("value", fare.getDoubleValue("value"));
        json.put("text", fare.getString("text"));
        String symbol = fare.getString("text").replaceAll("[0-9.,]+", "");
        json.put("text_format", fare.getString("text").replace(symbol, "{C}").replaceAll("[0-9.,]+", "{V}"));
        json.put("currency_text", symbol);
        json.put("fare_id", fareId);
        json.put("type", "basic");
        json.put("type_text", lineName + "票价");
        return json;
    }

    private static JSONObject stop(JSONObject station) {
        JSONObject stop = new JSONObject(true);
        stop.put("name", station.getString("name"));
        stop.put("code", station.getString("sid"));
        stop.put("tip_id", station.getString("sid"));
        stop.put("platform", "");
        stop.put("show_id", station.getString("show_id"));
        JSONObject loc = new JSONObject(true);
        loc.put("lat", station.getDoubleValue("lat"));
        loc.put("lng", station.getDoubleValue("lng"));
        stop.put("location", loc);
        return stop;
    }

    private static int nearestStation(JSONArray stations, double[] p) {
        int best = 0;
        for (int i = 1; i < stations.size(); i++) {
            if (Data.distance(p[0], p[1], lat(stations, i), lng(stations, i))
                    < Data.distance(p[0], p[1], lat(stations, best), lng(stations, best))) {
                best = i;
            }
        }
        return best;
    }

    private static double lat(JSONArray stations, int i) {
        return stations.getJSONObject(i).getDoubleValue("lat");
    }

    private static double lng(JSONArray stations, int i) {
        return stations.getJSONObject(i).getDoubleValue("lng");
    }

    private static JSONObject route(double[] a, double[] b, String aName, String bName, double[][] points, JSONArray steps,
                                    int meters, int seconds, long departAt, int tz, String summary, JSONObject fare) {
        JSONObject route = new JSONObject(true);
        List<double[]> list = new ArrayList<>();
        Collections.addAll(list, points);
        JSONObject overview = new JSONObject(true);
        overview.put("points", encode(list));
        route.put("overview_polyline", overview);
        double north = -90, south = 90, east = -180, west = 180;
        for (double[] p : points) {
            north = Math.max(north, p[0]);
            south = Math.min(south, p[0]);
            east = Math.max(east, p[1]);
            west = Math.min(west, p[1]);
        }
        JSONObject bounds = new JSONObject(true);
        bounds.put("northeast", latLngJson(north, east));
        bounds.put("southwest", latLngJson(south, west));
        route.put("bounds", bounds);
        route.put("summary", summary);
        route.put("tags", new JSONArray());
        JSONObject leg = new JSONObject(true);
        leg.put("distance", valueText(meters, meters >= 1000 ? String.format("%.1f公里", meters / 1000.0) : meters + "米"));
        leg.put("duration", valueText(seconds, Math.max(1, Math.round(seconds / 60f)) + "分钟"));
        leg.put("start_address", aName);
        leg.put("end_address", bName);
        leg.put("steps", steps);
        leg.put("departure_time", time(departAt, tz));
        leg.put("arrival_time", time(departAt + seconds, tz));
        JSONArray legs = new JSONArray();
        legs.add(leg);
        route.put("legs", legs);
        if (fare != null) route.put("fare", fare);
        return route;
    }

    private static JSONObject step(String travelMode, String instructions, String icon, double[] from, double[] to, int meters, int seconds) {
        JSONObject step = new JSONObject(true);
        step.put("travel_mode", travelMode);
        step.put("raw_instructions", instructions);
        step.put("maneuver_icon", icon);
        step.put("distance", valueText(meters, meters + "米"));
        step.put("duration", valueText(seconds, Math.max(1, Math.round(seconds / 60f)) + "分钟"));
        step.put("start_location", latLngJson(from[0], from[1]));
        step.put("end_location", latLngJson(to[0], to[1]));
        List<double[]> line = new ArrayList<>();
        line.add(from);
        line.add(to);
        JSONObject polyline = new JSONObject(true);
        polyline.put("points", encode(line));
        step.put("polyline", polyline);
        return step;
    }

    private static JSONObject time(long seconds, int tz) {
        JSONObject time = new JSONObject(true);
        long local = seconds + tz;
        time.put("text", String.format("%02d:%02d", (local / 3600) % 24, (local / 60) % 60));
        time.put("time_zone", tz >= 0 ? "UTC+" + tz / 3600 : "UTC" + tz / 3600);
        time.put("value", seconds);
        time.put("time_zone_offset", tz);
        return time;
    }

    private static JSONObject valueText(int value, String text) {
        JSONObject json = new JSONObject(true);
        json.put("value", value);
        json.put("text", text);
        return json;
    }

    private static JSONObject latLngJson(double lat, double lng) {
        JSONObject json = new JSONObject(true);
        json.put("lat", lat);
        json.put("lng", lng);
        return json;
    }

    private static String heading(double[] from, double[] to) {
        if (Math.abs(to[0] - from[0]) >= Math.abs(to[1] - from[1])) return to[0] > from[0] ? "北" : "南";
        return to[1] > from[1] ? "东" : "西";
    }

    /** turn-left or turn-right at the corner, by the sign of the cross product of the two legs. */
    private static String turn(double[] a, double[] corner, double[] b) {
        double cross = (corner[1] - a[1]) * (b[0] - corner[0]) - (corner[0] - a[0]) * (b[1] - corner[1]);
        return cross > 0 ? "turn-left" : "turn-right";
    }

    /** The encoded polyline format (precision 5) that the app decodes with PolylineUtils. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    // ---- three-word addresses ----

    private static final String[] INITIALS = {"b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "z", "c", "s", "r", "y", "w"};
    private static final String[] FINALS = {"a", "o", "e", "i", "u", "ai", "ei", "ao", "ou", "an", "en", "ang"};
    private static final double STEP = 0.00003;
    private static final long LNG_CELLS = Math.round(360 / STEP);
    private static List<String> words;
    private static Map<String, Integer> wordIndex;

    /** Two-syllable words; 240 syllables make 57,600 words, so three words name 1.9e14 cells. */
    private static synchronized List<String> words() {
        if (words == null) {
            List<String> syllables = new ArrayList<>();
            for (String i : INITIALS) for (String f : FINALS) syllables.add(i + f);
            words = new ArrayList<>();
            wordIndex = new HashMap<>();
            for (String s1 : syllables) {
                for (String s2 : syllables) {
                    wordIndex.put(s1 + s2, words.size());
                    words.add(s1 + s2);
                }
            }
        }
        return words;
    }

    static String toWords(double lat, double lng) {
        long cell = (long) Math.floor((lat + 90) / STEP) * LNG_CELLS + (long) Math.floor((lng + 180) / STEP);
        long w = words().size();
        return words.get((int) (cell / (w * w))) + "." + words.get((int) (cell / w % w)) + "." + words.get((int) (cell % w));
    }

    /** The centre of the cell the words name; null when they are no three known words. */
    static double[] fromWords(String text) {
        if (text == null) return null;
        String[] parts = text.trim().toLowerCase().split("[.\\s·]+");
        if (parts.length != 3) return null;
        words();
        long w = words.size();
        long cell = 0;
        for (String part : parts) {
            Integer index = wordIndex.get(part);
            if (index == null) return null;
            cell = cell * w + index;
        }
        long latIndex = cell / LNG_CELLS;
        long lngIndex = cell % LNG_CELLS;
        return new double[]{latIndex * STEP - 90 + STEP / 2, lngIndex * STEP - 180 + STEP / 2};
    }

    private static JSONObject threeWords(String words, double lat, double lng) {
        JSONObject city = Places.nearestCity(lat, lng);
        JSONObject data = new JSONObject(true);
        data.put("words", words);
        data.put("lat", lat);
        data.put("lng", lng);
        data.put("near", city.getString("area") + city.getString("city"));
        data.put("areacode", city.getString("areacode"));
        data.put("citycode", city.getString("citycode"));
        return data;
    }

    static Object coordinateToWord(ServerRequest request) {
        double[] p = point(request);
        if (p == null) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少坐标");
        return threeWords(toWords(p[0], p[1]), p[0], p[1]);
    }

    static Object wordToCoordinate(ServerRequest request) {
        double[] p = fromWords(request.param("id"));
        if (p == null) return Reply.error(Reply.CODE_NOT_FOUND, "无效的地址码");
        return threeWords(toWords(p[0], p[1]), p[0], p[1]);
    }

    /**
     * {"input", "items"}: for two whole words and the start of a third, the completions whose
     * cells lie in the served areas, nearest to the user (_loc) first, at most 5.
     */
    static Object suggest(ServerRequest request) {
        String input = request.param("input", "");
        JSONObject data = new JSONObject(true);
        data.put("input", input);
        JSONArray items = new JSONArray();
        String[] parts = input.trim().replaceFirst("^/+", "").toLowerCase().split("[.\\s·]+", -1);
        if (parts.length == 3) {
            words();
            final double[] user = Data.latLng(request.param("_loc"));
            List<JSONObject> found = new ArrayList<>();
            for (String candidate : words) {
                if (!candidate.startsWith(parts[2])) continue;
                String text = parts[0] + "." + parts[1] + "." + candidate;
                double[] p = fromWords(text);
                if (p == null || p[0] > 90) continue;
                JSONObject city = Places.nearestCity(p[0], p[1]);
                double fromCity = Data.distance(p[0], p[1], city.getDoubleValue("lat"), city.getDoubleValue("lng"));
                if (fromCity > SERVED_RADIUS_M) continue;
                double dist = user != null ? Data.distance(user[0], user[1], p[0], p[1]) : fromCity;
                JSONObject item = new JSONObject(true);
                item.put("id", text);
                item.put("words", text);
                item.put("near", city.getString("city"));
                item.put("areacode", city.getString("areacode"));
                item.put("areaname", city.getString("area"));
                item.put("dist", dist >= 1000 ? String.format("%.1fkm", dist / 1000) : Math.round(dist) + "m");
                item.put("_d", dist);
                found.add(item);
            }
            found.sort((x, y) -> Double.compare(x.getDoubleValue("_d"), y.getDoubleValue("_d")));
            for (JSONObject item : found.subList(0, Math.min(5, found.size()))) {
                item.remove("_d");
                items.add(item);
            }
        }
        data.put("items", items);
        return data;
    }
}
