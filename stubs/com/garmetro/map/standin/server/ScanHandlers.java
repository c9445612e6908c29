/*
 * Stand-in for the app server's scan endpoint (network/ScanApi, QRCodeScanActivity): reads the
 * scanned text and answers the action the app runs: a web link opens the page ("openurl"), a
 * WeChat mini program link "mp:<mp_id>/<path>" opens it ("openmp"), a device code
 * "hqmy_wifi:<code>" opens the welfare activity ("activity"), other text is copied ("copytext");
 * an empty text is refused with 018001 (content not supported).
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;

public final class ScanHandlers {

    private ScanHandlers() {}

    public static void register(StandinServer server) {
        server.route(AppConstants.API_SCAN, ScanHandlers::scan);
    }

    static Object scan(ServerRequest request) {
        String text = request.param("result", "").trim();
        if (text.isEmpty()) return Reply.error("018001", "暂不支持该二维码");
        JSONObject data = new JSONObject(true);
        String lower = text.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            data.put("action", "openurl");
            data.put("url", text);
            // Pages of this server stay in the app; others may be copied and opened in a browser.
            boolean own = text.startsWith(StandinServer.url());
            data.put("can_copy_url", !own);
            data.put("can_open_system", !own);
        } else if (lower.startsWith("mp:") && text.indexOf('/') > 3) {
            data.put("action", "openmp");
            data.put("mp_id", text.substring(3, text.indexOf('/')));
            data.put("path", text.substring(text.indexOf('/') + 1));
        } else if (lower.startsWith("hqmy_wifi:")) {
            data.put("action", "activity");
            data.put("a_id", "hqmy_wifi");
            data.put("device_code", text.substring("hqmy_wifi:".length()));
        } else {
            data.put("action", "copytext");
            data.put("text", text);
            data.put("msg", "已复制到剪贴板");
        }
        return Reply.ok(data);
    }
}
