/*
 * Stand-in for the app server's transit-card endpoints (CardApi): card info and update, charge
 * products and owned redeem codes, WeChat prepay and finish pay (an order the WeChat stand-in paid
 * becomes a redeem code), redeem code, refund, the upload of card transactions and the transaction
 * log. Products come from data/card_products.json; users, orders, codes and transactions live in
 * memory, per login token.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CardHandlers {

    private CardHandlers() {}

    static final class User {
        String cid;
        JSONObject card;                                  // number, flag, type once the app told us
        final Map<String, JSONObject> orders = new HashMap<>();
        final List<JSONObject> codes = new ArrayList<>();  // owned, not yet redeemed
        final Map<String, JSONObject> trans = new LinkedHashMap<>();
    }

    static final Map<String, User> USERS = new HashMap<>();

    static synchronized User user(ServerRequest request) {
        String token = request.header("CK-Token");
        String key = token == null || token.isEmpty() ? "anonymous" : token;
        User u = USERS.get(key);
        if (u == null) {
            u = new User();
            u.cid = "cid" + digest(key).substring(0, 12);
            USERS.put(key, u);
        }
        return u;
    }

    static String digest(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(StandinServer server) {
        server.route(AppConstants.API_CARD_INFO, CardHandlers::cardInfo);
        server.route(AppConstants.API_UPDATE_CARD_INFO, CardHandlers::updateCardInfo);
        server.route(AppConstants.API_CARD_STATUS, CardHandlers::cardStatus);
        server.route(AppConstants.API_CARD_PREPAY, CardHandlers::prepay);
        server.route(AppConstants.API_CARD_FINISH_PAY, CardHandlers::finishPay);
        server.route(AppConstants.API_REDEEM_CARD, CardHandlers::redeem);
        server.route(AppConstants.API_REFUND_CARD, CardHandlers::refund);
        server.route(AppConstants.API_CARD_LOG, CardHandlers::cardLog);
        server.route(AppConstants.API_TRANS_LOG, CardHandlers::transLog);
    }

    static synchronized Object cardInfo(ServerRequest request) {
        User u = user(request);
        JSONObject data = new JSONObject();
        data.put("has_card", u.card != null);
        data.put("cid", u.cid);
        if (u.card != null) data.putAll(u.card);
        return Reply.ok(data);
    }

    static synchronized Object updateCardInfo(ServerRequest request) {
        User u = user(request);
        if (!u.cid.equals(request.param("cid"))) return Reply.error(Reply.CODE_BAD_REQUEST, "卡号不匹配");
        JSONObject card = new JSONObject();
        card.put("number", request.param("cn"));
        card.put("flag", request.param("flag"));
        card.put("type", request.param("type"));
        u.card = card;
        return Reply.ok(new JSONObject());
    }

    static JSONObject product(String pid) throws Exception {
        for (Object o : Data.object("card_products.json").getJSONArray("products")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("pid").equals(pid)) return p;
        }
        return null;
    }

    static synchronized Object cardStatus(ServerRequest request) throws Exception {
        User u = user(request);
        JSONObject all = Data.object("card_products.json");
        JSONObject data = new JSONObject();
        data.put("products", all.getJSONArray("products"));
        data.put("desc", all.getJSONArray("desc"));
        data.put("codes", new JSONArray(new ArrayList<Object>(u.codes)));
        return Reply.ok(data);
    }

    /** A WeChat order for a product; WeChat (the stand-in app) decides whether it gets paid. */
    static synchronized Object prepay(ServerRequest request) throws Exception {
        User u = user(request);
        JSONObject p = product(request.param("pid"));
        if (p == null) return Reply.error(Reply.CODE_NOT_FOUND, "商品不存在");
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        JSONObject order = new JSONObject();
        order.put("pid", p.getString("pid"));
        order.put("amount", p.getIntValue("amount"));
        order.put("price", p.getIntValue("price"));
        u.orders.put(prepayId, order);
        JSONObject data = new JSONObject();
        data.put("prepay_id", prepayId);
        data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("nonce_str", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        data.put("package_value", "Sign=WXPay");
        data.put("app_id", "wx_standin_app");
        data.put("partner_id", "standin_partner");
        data.put("price", p.getIntValue("price"));
        data.put("sign", digest(prepayId + data.getString("timestamp") + data.getString("nonce_str")).substring(0, 32).toUpperCase());
        return Reply.ok(data);
    }

    /** An order paid through WeChat Pay becomes a redeem code of the product's amount (once). */
    static synchronized Object finishPay(ServerRequest request) throws Exception {
        User u = user(request);
        JSONObject order = u.orders.get(request.param("prepay_id"));
        if (order == null) return Reply.error(Reply.CODE_NOT_FOUND, "订单不存在");
        if (!WeChatStandIn.paid(request.param("prepay_id"))) return Reply.error("003002", "订单未支付");
        if (order.getString("code") != null) return Reply.error("003001", "订单已完成");
        JSONObject code = new JSONObject();
        code.put("code", ("K" + digest(request.param("prepay_id")).substring(0, 11)).toUpperCase());
        code.put("name", String.format("%,d韩元充值码", order.getIntValue("amount")));
        code.put("type", "normal");
        code.put("amount", order.getIntValue("amount"));
        code.put("expire_ts", System.currentTimeMillis() + Data.object("card_products.json").getLongValue("code_valid_days") * 86400000L);
        order.put("code", code.getString("code"));
        u.codes.add(0, code);
        JSONObject data = new JSONObject();
        data.put("codes", new JSONArray(new ArrayList<Object>(u.codes)));
        return Reply.ok(data);
    }

    static void addTrans(User u, String type, int amount, int balance, String name, String desc) {
        JSONObject t = new JSONObject();
        t.put("id", UUID.randomUUID().toString());
        t.put("ts", System.currentTimeMillis());
        t.put("type", type);
        t.put("amount", amount);
        t.put("new_balance", balance);
        t.put("name", name);
        t.put("desc", desc);
        u.trans.put(t.getString("id"), t);
    }

    static synchronized Object redeem(ServerRequest request) {
        User u = user(request);
        String code = request.param("code");
        JSONObject found = null;
        for (JSONObject c : u.codes) if (c.getString("code").equals(code)) found = c;
        if (found == null) return Reply.error(Reply.CODE_NOT_FOUND, "兑换码不存在或已使用");
        u.codes.remove(found);
        int balance = request.intParam("balance", 0);
        addTrans(u, "charge", found.getIntValue("amount"), balance, found.getString("name"), "兑换码 " + code);
        JSONObject data = new JSONObject();
        data.put("codes", new JSONArray(new ArrayList<Object>(u.codes)));
        return Reply.ok(data);
    }

    static synchronized Object refund(ServerRequest request) {
        User u = user(request);
        int amount = request.intParam("balance", 0);
        if (amount <= 0) return Reply.error(Reply.CODE_BAD_REQUEST, "无可提现余额");
        addTrans(u, "refund", amount, 0, "余额提现", request.param("reason", ""));
        return Reply.ok(new JSONObject());
    }

    /** Transactions the app recorded (taps, charges, refunds): stored once each by id. */
    static synchronized Object cardLog(ServerRequest request) {
        User u = user(request);
        JSONObject body = request.json();
        JSONArray handled = new JSONArray();
        JSONArray trans = body == null ? null : body.getJSONArray("trans");
        if (trans != null) {
            for (Object o : trans) {
                JSONObject t = (JSONObject) o;
                String id = t.getString("id");
                if (id == null) continue;
                if (!u.trans.containsKey(id)) {
                    JSONObject stored = new JSONObject();
                    stored.put("id", id);
                    stored.put("ts", t.getLongValue("ts"));
                    stored.put("type", t.getString("type"));
                    stored.put("amount", t.getIntValue("amount"));
                    stored.put("new_balance", t.getIntValue("balance"));
                    stored.put("ride_kind", t.getIntValue("ride_kind"));
                    stored.put("is_transfer", t.getBooleanValue("is_transfer"));
                    stored.put("number", t.getString("number"));
                    u.trans.put(id, stored);
                }
                handled.add(id);
            }
        }
        JSONObject data = new JSONObject();
        data.put("handled", handled);
        data.put("ts", System.currentTimeMillis());
        return Reply.ok(data);
    }

    /** One page (20) of rides ("nfc") or of charges and refunds, newest first. */
    static synchronized Object transLog(ServerRequest request) {
        User u = user(request);
        boolean rides = "nfc".equals(request.param("type"));
        int page = Math.max(1, request.intParam("page", 1));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : u.trans.values()) {
            if (rides == "nfc".equals(t.getString("type"))) list.add(t);
        }
        list.sort((a, b) -> Long.compare(b.getLongValue("ts"), a.getLongValue("ts")));
        int from = Math.min(list.size(), (page - 1) * 20);
        int to = Math.min(list.size(), from + 20);
        JSONObject data = new JSONObject();
        data.put("page", page);
        data.put("has_more", to < list.size());
        data.put("trans", new JSONArray(new ArrayList<Object>(list.subList(from, to))));
        return Reply.ok(data);
    }
}
