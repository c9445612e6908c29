/*
 * Stand-in for the app server's account endpoints (the server itself can't be had), with the
 * WeChat side of sign-in: the stand-in WeChat (com.tencent.mm.opensdk.openapi.WeChatStandIn) hands
 * the app a one-time auth code "wxcode_<openid>_<nonce>"; here the code is exchanged for an account
 * of that WeChat user (profile from data/wechat_users.json) and a token.
 * - AppConstants.WECHAT_LOGIN_URL (code, purpose): {"user": AccountInfo, "rcChats": {}}; a code
 *   that is malformed, already used or of an unknown WeChat user fails.
 * - AppConstants.REFRESH_TOKEN_URL (header CK-Token): the user again with a new token; an unknown
 *   token fails with data {"logout": true}.
 * - AppConstants.LOGOUT_URL (header CK-Token): the token stops working.
 * Other handlers find the signed-in user of a request with AccountHandlers.user(request).
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AccountHandlers {
    public static final String CODE_AUTH_FAILED = "001001";
    public static final String CODE_TOKEN_INVALID = "001002";

    /** Accounts by WeChat openid. */
    private static final Map<String, JSONObject> accountsByOpenId = new HashMap<>();
    /** openid by live token. */
    private static final Map<String, String> openIdByToken = new HashMap<>();
    private static final Set<String> usedCodes = new HashSet<>();
    private static int nextCkid = 100001;

    private AccountHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.WECHAT_LOGIN_URL, AccountHandlers::login);
        server.route(AppConstants.REFRESH_TOKEN_URL, AccountHandlers::refresh);
        server.route(AppConstants.LOGOUT_URL, AccountHandlers::logout);
    }

    /** The account (AccountInfo fields) of the request's CK-Token, or null when not signed in. */
    public static synchronized JSONObject user(ServerRequest request) {
        String openId = openIdByToken.get(request.header("CK-Token"));
        return openId == null ? null : accountsByOpenId.get(openId).clone();
    }

    static synchronized Object login(ServerRequest request) throws IOException {
        String code = request.param("code");
        if (code == null || !code.startsWith("wxcode_") || code.lastIndexOf('_') <= "wxcode_".length()) {
            return Reply.error(CODE_AUTH_FAILED, "微信授权失败");
        }
        if (!usedCodes.add(code)) {
            return Reply.error(CODE_AUTH_FAILED, "授权码已使用");
        }
        String openId = code.substring("wxcode_".length(), code.lastIndexOf('_'));
        JSONObject profile = null;
        for (Object o : Data.array("wechat_users.json")) {
            if (openId.equals(((JSONObject) o).getString("openid"))) {
                profile = (JSONObject) o;
            }
        }
        if (profile == null) {
            return Reply.error(CODE_AUTH_FAILED, "微信用户不存在");
        }
        JSONObject account = accountsByOpenId.get(openId);
        if (account == null) {
            account = new JSONObject(true);
            account.put("ckid", String.valueOf(nextCkid++));
            accountsByOpenId.put(openId, account);
        }
        account.put("nickname", profile.getString("nickname"));
        account.put("avatar", profile.getString("headimgurl"));
        account.put("sex", profile.getIntValue("sex"));
        account.put("v_type", profile.getIntValue("v_type"));
        account.put("v_info", profile.getString("v_info"));
        return Reply.ok(userData(openId, account));
    }

    static synchronized Object refresh(ServerRequest request) {
        String token = request.header("CK-Token");
        String openId = token == null ? null : openIdByToken.remove(token);
        if (openId == null) {
            JSONObject data = new JSONObject(true);
            data.put("logout", true);
            JSONObject envelope = new JSONObject(true);
            envelope.put("code", CODE_TOKEN_INVALID);
            envelope.put("msg", "登录已失效，请重新登录");
            envelope.put("data", data);
            return Reply.json(envelope);
        }
        return Reply.ok(userData(openId, accountsByOpenId.get(openId)));
    }

    static synchronized Object logout(ServerRequest request) {
        String token = request.header("CK-Token");
        if (token == null || openIdByToken.remove(token) == null) {
            return Reply.error(Reply.CODE_NEED_LOGIN, "未登录");
        }
        return Reply.ok(new JSONObject());
    }

    /** {"user": account with a new token, "rcChats": {}}; the app asks for its chat token itself. */
    private static JSONObject userData(String openId, JSONObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        openIdByToken.put(token, openId);
        JSONObject user = account.clone();
        user.put("token", token);
        JSONObject data = new JSONObject(true);
        data.put("user", user);
        data.put("rcChats", new JSONObject());
        return data;
    }
}
