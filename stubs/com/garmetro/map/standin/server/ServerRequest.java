/*
 * Part of the stand-in for the app's backend (see StandinServer): one request as handlers see it,
 * with the query and form parameters merged and the body kept for JSON posts.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ServerRequest {

    private final String method;
    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final byte[] body;

    ServerRequest(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        body = readAll(exchange.getRequestBody());
        String type = header("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(bodyText(), params);
        }
    }

    /** A request built by hand (for handlers that call one another). */
    public ServerRequest(String method, String path, Map<String, String> params, String body) {
        this.method = method;
        this.path = path;
        if (params != null) this.params.putAll(params);
        this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    }

    public String method() { return method; }

    /** The URL path, e.g. "/api/search/poi". */
    public String path() { return path; }

    /** The part of the path after the given prefix (for routePrefix handlers). */
    public String pathAfter(String urlOrPrefix) {
        String prefix = StandinServer.pathOf(urlOrPrefix);
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    public Map<String, String> params() { return params; }

    /** A query or form parameter; null when absent. */
    public String param(String name) { return params.get(name); }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public double doubleParam(String name, double fallback) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A header, by its name in any case; null when absent. */
    public String header(String name) { return headers.get(name.toLowerCase()); }

    public byte[] body() { return body; }

    public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

    /** The body parsed as a JSON object (empty when there is no body). */
    public JSONObject json() {
        String text = bodyText().trim();
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
