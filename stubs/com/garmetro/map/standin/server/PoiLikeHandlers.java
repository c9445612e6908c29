/*
 * Stand-in for the app server's POI like and POI position report endpoints (network/PoiLikeApi,
 * network/PoiReportApi; the old home activity/MainActivity): likes are kept in memory per POI as
 * the set of accounts that like it (a like needs a signed-in account, CK-Token, else code 002103);
 * reports are stored in memory.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.network.PoiLikeApi;
import com.garmetro.map.network.PoiReportApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PoiLikeHandlers {

    private static final Map<String, Set<String>> LIKES = new HashMap<>();
    private static final List<JSONObject> REPORTS = new ArrayList<>();

    private PoiLikeHandlers() {}

    public static void register(StandinServer server) {
        server.route(PoiLikeApi.API_LIKE_POI, PoiLikeHandlers::like);
        server.route(PoiReportApi.API_REPORT_POI, PoiLikeHandlers::report);
    }

    /** {"pid", "count", "liked"} after the like ("like"=1) or unlike ("like"=0) of the account. */
    static synchronized Object like(ServerRequest request) {
        JSONObject user = AccountHandlers.user(request);
        if (user == null) return Reply.error(Reply.CODE_NEED_LOGIN, "未登录");
        String pid = request.param("pid", "").trim();
        String like = request.param("like", "");
        if (pid.isEmpty() || !("1".equals(like) || "0".equals(like))) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少参数");
        String ckid = user.getString("ckid");
        Set<String> likers = LIKES.computeIfAbsent(pid, k -> new LinkedHashSet<>());
        if ("1".equals(like)) likers.add(ckid); else likers.remove(ckid);
        JSONObject data = new JSONObject(true);
        data.put("pid", pid);
        data.put("count", likers.size());
        data.put("liked", likers.contains(ckid));
        return Reply.ok(data);
    }

    /** {"pid", "reports": how many reports this POI has}; needs a POI id and a valid position. */
    static synchronized Object report(ServerRequest request) {
        JSONObject user = AccountHandlers.user(request);
        String pid = request.param("pid", "").trim();
        double lat = request.doubleParam("lat", Double.NaN);
        double lng = request.doubleParam("lng", Double.NaN);
        if (pid.isEmpty() || !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少参数");
        JSONObject report = new JSONObject(true);
        report.put("pid", pid);
        report.put("area", request.param("area"));
        report.put("lat", lat);
        report.put("lng", lng);
        report.put("ckid", user == null ? null : user.getString("ckid"));
        REPORTS.add(report);
        int count = 0;
        for (JSONObject r : REPORTS) if (pid.equals(r.getString("pid"))) count++;
        JSONObject data = new JSONObject(true);
        data.put("pid", pid);
        data.put("reports", count);
        return Reply.ok(data);
    }
}
