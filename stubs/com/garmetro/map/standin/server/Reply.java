/*
 * Part of the stand-in for the app's backend (see StandinServer): an answer. The app's JSON
 * envelope is network/CKHTTPJsonResponse: {"code":"0","msg":"...","data":{...}}; "0" alone means
 * success, "002103" means "log in first"; data is a JSON object.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;

public final class Reply {

    public static final String CODE_OK = "0";
    public static final String CODE_NEED_LOGIN = "002103";
    /** Codes the stand-in uses for failures of its own (any code but "0" is a failure to the app). */
    public static final String CODE_BAD_REQUEST = "000400";
    public static final String CODE_NOT_FOUND = "000404";

    private final int status;
    private final String contentType;
    private final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** {"code":"0","msg":"ok","data":data}; data is serialized by fastjson (null becomes {}). */
    public static Reply ok(Object data) {
        JSONObject envelope = new JSONObject(true);
        envelope.put("code", CODE_OK);
        envelope.put("msg", "ok");
        envelope.put("data", data == null ? new JSONObject() : data);
        return json(envelope);
    }

    /** An answer the app reads as a failure: {"code":code,"msg":msg,"data":{}} with HTTP 200. */
    public static Reply error(String code, String msg) {
        JSONObject envelope = new JSONObject(true);
        envelope.put("code", code);
        envelope.put("msg", msg);
        envelope.put("data", new JSONObject());
        return json(envelope);
    }

    /** Any JSON value as the whole body, for endpoints whose callers parse no envelope. */
    public static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8",
                JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    /** An HTTP failure status (4xx/5xx): the app's callbacks get it through onError. */
    public static Reply status(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    /** The data object of an envelope reply (for handlers that reuse another's answer). */
    public static JSONObject dataOf(Reply reply) {
        return JSON.parseObject(new String(reply.body, StandardCharsets.UTF_8)).getJSONObject("data");
    }

    int status() { return status; }

    String contentType() { return contentType; }

    byte[] body() { return body; }
}
