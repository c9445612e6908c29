/*
 * Stand-in for the app server's subway web pages (common/ApiUrls, shown by
 * activity/subway/CustomWebviewActivity): "subway/?area&city&lat&lon", the city's subway lines and
 * the station nearest to the user, and "subway/more/?city&lat&lon", every station of those lines,
 * nearest first. Plain HTML computed from the city (its name, as the page sends it, or its code;
 * else the city nearest the position) and data/transit.json.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.common.ApiUrls;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SubwayHandlers {

    private SubwayHandlers() {}

    public static void register(StandinServer server) {
        server.route(ApiUrls.primaryUrl + "/", request -> page(request, false));
        server.route(ApiUrls.secondaryUrl + "/", request -> page(request, true));
    }

    static Object page(ServerRequest request, boolean more) throws IOException {
        String name = request.param("city", "");
        double lat = request.doubleParam("lat", Double.NaN);
        double lng = request.doubleParam("lon", Double.NaN);
        boolean located = !Double.isNaN(lat) && !Double.isNaN(lng);
        JSONObject city = null;
        for (JSONObject c : Places.cities()) {
            if (name.equals(c.getString("city")) || name.equals(c.getString("citycode"))) city = c;
        }
        if (city == null && name.isEmpty() && located) city = Places.nearestCity(lat, lng);
        if (city == null) return Reply.status(404, "no such city: " + name);

        // Each station with its line: {name, lat, lng, line, color}.
        List<JSONObject> lines = new ArrayList<>();
        List<JSONObject> stations = new ArrayList<>();
        for (JSONObject line : MediaHandlers.list("transit.json")) {
            if (!city.getString("citycode").equals(line.getString("city"))
                    || !"SUBWAY".equals(line.getJSONObject("vehicle").getString("type"))) continue;
            lines.add(line);
            for (Object o : line.getJSONArray("stations")) {
                JSONObject station = (JSONObject) o;
                station.put("line", line.getString("short_name"));
                station.put("color", line.getString("color"));
                stations.add(station);
            }
        }
        if (located) stations.sort(Comparator.comparingDouble(s -> Data.distance(lat, lng, s.getDoubleValue("lat"), s.getDoubleValue("lng"))));

        String title = city.getString("city") + (more ? "地铁站" : "地铁");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        if (lines.isEmpty()) {
            html.append("<p>").append(city.getString("city")).append("暂无地铁线路</p>");
        } else if (more) {
            html.append("<ul>");
            for (JSONObject s : stations) {
                html.append("<li style=\"color:").append(s.getString("color")).append("\">").append(s.getString("name"))
                        .append(" · ").append(s.getString("line"));
                if (located) html.append(" · ").append(Math.round(Data.distance(lat, lng, s.getDoubleValue("lat"), s.getDoubleValue("lng")))).append("米");
                html.append("</li>");
            }
            html.append("</ul>");
        } else {
            if (located) {
                JSONObject nearest = stations.get(0);
                html.append("<p>离你最近的地铁站：").append(nearest.getString("name")).append("（").append(nearest.getString("line"))
                        .append("，约").append(Math.round(Data.distance(lat, lng, nearest.getDoubleValue("lat"), nearest.getDoubleValue("lng"))))
                        .append("米）</p>");
            }
            for (JSONObject line : lines) {
                html.append("<h2 style=\"color:").append(line.getString("color")).append("\">").append(line.getString("name"))
                        .append("</h2><p>票价 ").append(line.getJSONObject("fare").getString("text")).append(" · 约")
                        .append(line.getIntValue("headway") / 60).append("分钟一班</p><p>");
                for (Object o : line.getJSONArray("stations")) {
                    html.append(((JSONObject) o).getString("name")).append(" — ");
                }
                html.setLength(html.length() - 3);
                html.append("</p>");
            }
        }
        html.append("</body></html>");
        return Reply.bytes("text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
