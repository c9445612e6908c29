/*
 * Stand-in for the app server's reporting endpoints: POI show/action events, launch, city-use and
 * launch-ad analytics, the stats ping, messages, category/product/image-share/video reports
 * and the device report (selected surf regions are PostHandlers'). Each report is stored in
 * memory (see reports()); a report missing its required fields is refused with code 000400.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReportHandlers {

    private static final List<JSONObject> REPORTS = new ArrayList<>();
    private static final Map<String, Integer> DEVICE_LAUNCHES = new HashMap<>();

    private ReportHandlers() {}

    public static void register(StandinServer server) {
        report(server, AppConstants.API_SHOW_EVENT, "pid", "sources", "counts");
        report(server, AppConstants.API_ACTION_EVENT, "pid", "actions", "counts");
        report(server, AppConstants.API_REPORT_USE_CITY, "citycode", "duration");
        report(server, AppConstants.API_REPORT_APP_LAUNCH, "version");
        report(server, AppConstants.API_REPORT_LAUNCH_AD);
        report(server, AppConstants.API_REPORT_MESSAGE, "type", "msg");
        report(server, AppConstants.API_REPORT_FAVORITE_CUSTOM_POI, "pid", "lat", "lng");
        report(server, AppConstants.API_REPORT_CS_CLICK_MSG, "msg_id");
        report(server, AppConstants.API_REPORT_CATEGORY_CLICK, "name");
        report(server, AppConstants.API_REPORT_PRODUCT);
        report(server, AppConstants.API_REPORT_IMAGE_SHARE, "id", "type");
        report(server, AppConstants.URL_REPORT_VIDEO_INVALID, "vid");
        report(server, AppConstants.URL_REPORT_VIDEO_FINISH, "vid");
        report(server, AppConstants.URL_REPORT_VIDEO_DURATION, "vid", "duration");
        server.route(AppConstants.API_PING, ReportHandlers::ping);
        server.route(AppConstants.DEVICE_INFO_URL, ReportHandlers::deviceInfo);
    }

    private static void report(StandinServer server, final String url, final String... required) {
        server.route(url, request -> {
            for (String key : required) {
                if (request.param(key, "").isEmpty()) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少参数 " + key);
            }
            store(StandinServer.pathOf(url), request.params());
            return Reply.ok(null);
        });
    }

    private static synchronized void store(String path, Map<String, String> params) {
        JSONObject report = new JSONObject(true);
        report.put("path", path);
        report.put("params", new LinkedHashMap<>(params));
        report.put("at", System.currentTimeMillis());
        REPORTS.add(report);
    }

    /** Every report received so far ({"path", "params", "at"}), oldest first. */
    static synchronized List<JSONObject> reports() {
        return new ArrayList<>(REPORTS);
    }

    /** {"cost": ms}: the time the server took, and how many pings this device has sent. */
    static Object ping(ServerRequest request) {
        long start = System.nanoTime();
        store(StandinServer.pathOf(AppConstants.API_PING), request.params());
        int count = 0;
        for (JSONObject report : reports()) {
            if (report.getString("path").equals(StandinServer.pathOf(AppConstants.API_PING))
                    && String.valueOf(request.param("device_id")).equals(report.getJSONObject("params").getString("device_id"))) {
                count++;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("cost", (System.nanoTime() - start) / 1000000);
        data.put("count", count);
        data.put("server_time", System.currentTimeMillis() / 1000);
        return data;
    }

    /**
     * Stores the device's details; answers how many times it has reported (login_times) and its
     * chat account (rc_chats, as the chat token endpoint makes it).
     */
    static Object deviceInfo(ServerRequest request) throws Exception {
        String deviceId = request.param("device_id", "");
        if (deviceId.isEmpty()) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少参数 device_id");
        store(StandinServer.pathOf(AppConstants.DEVICE_INFO_URL), request.params());
        int times;
        synchronized (DEVICE_LAUNCHES) {
            times = DEVICE_LAUNCHES.containsKey(deviceId) ? DEVICE_LAUNCHES.get(deviceId) + 1 : 1;
            DEVICE_LAUNCHES.put(deviceId, times);
        }
        Map<String, String> chatParams = new HashMap<>();
        chatParams.put("user_id", deviceId);
        chatParams.put("user_type", "device");
        Object chat = ChatHandlers.chatToken(new ServerRequest("GET", StandinServer.pathOf(AppConstants.URL_GET_CHAT_TOKEN), chatParams, null));
        JSONObject data = new JSONObject(true);
        data.put("login_times", times);
        if (chat instanceof Reply) {
            data.put("rc_chats", Reply.dataOf((Reply) chat).getJSONObject("rc_chats"));
        }
        return data;
    }
}
