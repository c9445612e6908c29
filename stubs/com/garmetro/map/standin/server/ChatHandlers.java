/*
 * Stand-in for the app server's chat endpoints (the server itself can't be had): chat tokens for
 * a device or a user (network/ChatRequest.getChatToken), the customer service's card
 * (getCSInfo), the group clusters with their member counts and the groups the asking chat account
 * has joined, joining and quitting a group, and a group's share-location setting. Tokens and group
 * memberships are kept by the IM stand-in's cloud (io.rong.imlib.cloud.IMCloud), so a token issued
 * here connects the app's IM client, and a group joined here delivers that group's messages.
 * Data: data/chat.json.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import io.rong.imlib.cloud.IMCloud;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ChatHandlers {

    /** Chat accounts by "device:<id>" / "user:<id>". */
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    /** Share-location settings by chat account id, then group id. */
    private static final Map<String, JSONObject> groupSettings = new HashMap<>();

    // The group endpoints' paths, as manager/ChatManager asks for them under AppConstants.baseUrl.
    static final String chatClusterConfigPath = "api/chat_cluster_config";
    static final String joinGroupPath = "api/chat_group_join";
    static final String quitGroupPath = "api/chat_group_quit";
    static final String groupSettingPath = "api/chat_group_setting";

    private ChatHandlers() {}

    public static void register(StandinServer server) throws IOException {
        JSONObject cs = Data.object("chat.json").getJSONObject("custom_service");
        IMCloud.issueToken(cs.getString("csId"), cs.getString("csName"), cs.getString("csPortrait"));

        server.route(AppConstants.URL_GET_CHAT_TOKEN, ChatHandlers::chatToken);
        server.route(AppConstants.URL_GET_CS_INFO, request -> Reply.ok(Data.object("chat.json").getJSONObject("cs_info")));
        server.route(AppConstants.baseUrl + chatClusterConfigPath, ChatHandlers::clusterConfig);
        server.route(AppConstants.baseUrl + joinGroupPath, request -> joinOrQuit(request, true));
        server.route(AppConstants.baseUrl + quitGroupPath, request -> joinOrQuit(request, false));
        server.route(AppConstants.baseUrl + groupSettingPath, ChatHandlers::groupSetting);
    }

    /**
     * {"rc_chats": {user_id: account}}: the chat account of a device or a user, made on first
     * request; its token is kept until force_new=1 asks for a new one.
     */
    static Object chatToken(ServerRequest request) throws IOException {
        String userId = request.param("user_id");
        if (userId == null || userId.isEmpty() || "null".equals(userId)) {
            return Reply.error(Reply.CODE_BAD_REQUEST, "user_id is required");
        }
        JSONObject data = new JSONObject(true);
        data.put("rc_chats", rcChats(userId, !"user".equals(request.param("user_type")), "1".equals(request.param("force_new"))));
        return Reply.ok(data);
    }

    /**
     * {user_id: account} as the app reads it (ChatManager.updateRcAccountEntityByJSONObject): the
     * chat account (rcId, rcName, rcPortrait, rcToken), the customer service and the account's
     * group settings. Other handlers that answer with the app's chat accounts (the device report
     * as "rc_chats", a login as "rcChats") call this too. A token the IM cloud doesn't know (or
     * forceNew) is issued anew.
     */
    public static synchronized JSONObject rcChats(String userId, boolean device, boolean forceNew) throws IOException {
        String key = (device ? "device:" : "user:") + userId;
        JSONObject account = accounts.get(key);
        if (account == null) {
            account = new JSONObject(true);
            account.put("rcId", (device ? "d_" : "u_") + userId);
            String suffix = userId.length() > 4 ? userId.substring(userId.length() - 4) : userId;
            account.put("rcName", (device ? "游客" : "用户") + suffix);
            account.put("rcPortrait", "");
            accounts.put(key, account);
        }
        String token = account.getString("rcToken");
        if (forceNew || IMCloud.userOfToken(token) == null) {
            account.put("rcToken", IMCloud.issueToken(account.getString("rcId"), account.getString("rcName"), account.getString("rcPortrait")));
        }
        JSONObject cs = Data.object("chat.json").getJSONObject("custom_service");
        cs.put("time", System.currentTimeMillis() / 1000);
        JSONObject entry = account.clone();
        entry.put("customService", cs);
        JSONObject settings = groupSettings.get(account.getString("rcId"));
        entry.put("groupSettings", settings == null ? new JSONObject() : settings);
        JSONObject chats = new JSONObject(true);
        chats.put(userId, entry);
        return chats;
    }

    private static boolean knownAccount(String rcId) {
        for (JSONObject account : accounts.values()) {
            if (account.getString("rcId").equals(rcId)) return true;
        }
        return false;
    }

    /** The group of the data set with that id, or null. */
    private static JSONObject group(JSONObject chat, String groupId) {
        for (Object c : chat.getJSONArray("clusters")) {
            for (Object g : ((JSONObject) c).getJSONArray("groups")) {
                if (((JSONObject) g).getString("group_id").equals(groupId)) return (JSONObject) g;
            }
        }
        return null;
    }

    /** The data set's count plus the chat accounts that joined here. */
    private static int memberCount(JSONObject group) {
        int joined = 0;
        for (JSONObject account : accounts.values()) {
            if (IMCloud.isGroupMember(group.getString("group_id"), account.getString("rcId"))) joined++;
        }
        return group.getIntValue("member_count") + joined;
    }

    /** The clusters with live member counts, and joined_groups: the groups rc_id is in. */
    static synchronized Object clusterConfig(ServerRequest request) throws IOException {
        String rcId = request.param("rc_id", "");
        JSONObject chat = Data.object("chat.json");
        JSONArray joined = new JSONArray();
        for (Object c : chat.getJSONArray("clusters")) {
            for (Object g : ((JSONObject) c).getJSONArray("groups")) {
                JSONObject group = (JSONObject) g;
                group.put("member_count", memberCount(group));
                if (!rcId.isEmpty() && IMCloud.isGroupMember(group.getString("group_id"), rcId)) {
                    joined.add(group.getString("group_id"));
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("clusters", chat.getJSONArray("clusters"));
        data.put("joined_groups", joined);
        return Reply.ok(data);
    }

    static synchronized Object joinOrQuit(ServerRequest request, boolean join) throws IOException {
        String rcId = request.param("rc_id", "");
        JSONObject group = group(Data.object("chat.json"), request.param("group_id", ""));
        if (group == null || (join && group.getBooleanValue("hidden"))) {
            return Reply.error(Reply.CODE_NOT_FOUND, "群不存在");
        }
        if (!knownAccount(rcId)) {
            return Reply.error(Reply.CODE_BAD_REQUEST, "聊天账号不存在");
        }
        if (join) {
            IMCloud.joinGroup(group.getString("group_id"), group.getString("group_name"), rcId);
        } else {
            IMCloud.quitGroup(group.getString("group_id"), rcId);
        }
        JSONObject data = new JSONObject(true);
        data.put("group_id", group.getString("group_id"));
        data.put("member_count", memberCount(group));
        return Reply.ok(data);
    }

    static synchronized Object groupSetting(ServerRequest request) throws IOException {
        String rcId = request.param("rc_id", "");
        String groupId = request.param("group_id", "");
        if (group(Data.object("chat.json"), groupId) == null) {
            return Reply.error(Reply.CODE_NOT_FOUND, "群不存在");
        }
        if (!knownAccount(rcId)) {
            return Reply.error(Reply.CODE_BAD_REQUEST, "聊天账号不存在");
        }
        JSONObject setting = new JSONObject(true);
        setting.put("shareLocation", !"0".equals(request.param("share_location")));
        setting.put("ts", System.currentTimeMillis() / 1000);
        JSONObject settings = groupSettings.get(rcId);
        if (settings == null) {
            settings = new JSONObject(true);
            groupSettings.put(rcId, settings);
        }
        settings.put(groupId, setting);
        JSONObject data = new JSONObject(true);
        data.put("group_id", groupId);
        data.put("setting", setting);
        return Reply.ok(data);
    }
}
