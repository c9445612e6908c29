/*
 * Stand-in for the app server's welfare endpoints (network/WelfareRequest; the welfare page
 * activity/qrcode/ActivityActivity that an "hqmy_wifi:<device code>" scan opens), from
 * data/welfare.json (by device code: the activity's config and its receipts before this run) and
 * the receipts of this run, kept in memory:
 * - AppConstants.URL_GET_ACTIVITY_WELFARE (device_code): {config, received_count, received_users
 *   (receivers' avatars, latest first), received_ts (ms when the signed-in user received it, else
 *   0)}; an unknown device code fails with 019001 and a message the page shows.
 * - AppConstants.URL_RECEIVE_WELFARE (device_code, prize_id): needs a signed-in account (CK-Token,
 *   else 002103); each account receives once: a second receipt, or a prize of no such activity,
 *   fails with 019002 and a message the page shows.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelfareHandlers {

    /** Receipts of this run by device code: the receivers' accounts (with "received_ts") by ckid, in order. */
    private static final Map<String, Map<String, JSONObject>> RECEIPTS = new HashMap<>();

    private WelfareHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.URL_GET_ACTIVITY_WELFARE, WelfareHandlers::activity);
        server.route(AppConstants.URL_RECEIVE_WELFARE, WelfareHandlers::receive);
    }

    static synchronized Object activity(ServerRequest request) throws IOException {
        String code = request.param("device_code", "");
        JSONObject activity = Data.object("welfare.json").getJSONObject(code);
        if (activity == null) return Reply.error("019001", "该设备暂无福利活动");
        JSONObject config = activity.getJSONObject("config");
        config.put("image", MediaHandlers.absolute(config.getString("image")));
        Map<String, JSONObject> receipts = RECEIPTS.getOrDefault(code, new LinkedHashMap<>());
        List<String> users = new ArrayList<>();
        for (JSONObject receiver : receipts.values()) {
            String avatar = receiver.getString("avatar");
            if (avatar != null && !avatar.isEmpty()) users.add(0, MediaHandlers.absolute(avatar));
        }
        for (Object avatar : activity.getJSONArray("received_users")) users.add(MediaHandlers.absolute((String) avatar));
        JSONObject user = AccountHandlers.user(request);
        JSONObject mine = user == null ? null : receipts.get(user.getString("ckid"));
        JSONObject data = new JSONObject(true);
        data.put("config", config);
        data.put("received_count", activity.getIntValue("received_count") + receipts.size());
        data.put("received_users", users);
        data.put("received_ts", mine == null ? 0L : mine.getLongValue("received_ts"));
        return Reply.ok(data);
    }

    static synchronized Object receive(ServerRequest request) throws IOException {
        JSONObject user = AccountHandlers.user(request);
        if (user == null) return Reply.error(Reply.CODE_NEED_LOGIN, "未登录");
        String code = request.param("device_code", "");
        JSONObject activity = Data.object("welfare.json").getJSONObject(code);
        if (activity == null || !activity.getJSONObject("config").getString("prize_id").equals(request.param("prize_id"))) {
            return Reply.error("019002", "该福利不存在");
        }
        Map<String, JSONObject> receipts = RECEIPTS.computeIfAbsent(code, k -> new LinkedHashMap<>());
        if (receipts.containsKey(user.getString("ckid"))) return Reply.error("019002", "你已领取过该福利");
        user.put("received_ts", System.currentTimeMillis());
        receipts.put(user.getString("ckid"), user);
        JSONObject data = new JSONObject(true);
        data.put("prize_id", request.param("prize_id"));
        data.put("received_ts", user.getLongValue("received_ts"));
        return Reply.ok(data);
    }
}
