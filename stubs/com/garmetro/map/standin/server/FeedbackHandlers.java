/*
 * Stand-in for the app server's feedback endpoint (network/FeedbackApi, FeedBackActivity):
 * stores each feedback in memory and answers its number; an empty content or contact is
 * refused with code 000400.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.network.FeedbackApi;

import java.util.ArrayList;
import java.util.List;

public final class FeedbackHandlers {

    private static final List<JSONObject> FEEDBACKS = new ArrayList<>();

    private FeedbackHandlers() {}

    public static void register(StandinServer server) {
        server.route(FeedbackApi.API_APP_FEEDBACK, request -> {
            String content = request.param("content", "").trim();
            String contact = request.param("contact", "").trim();
            if (content.isEmpty() || contact.isEmpty()) return Reply.error(Reply.CODE_BAD_REQUEST, "缺少参数");
            JSONObject data = new JSONObject(true);
            synchronized (FEEDBACKS) {
                JSONObject feedback = new JSONObject(true);
                feedback.put("content", content);
                feedback.put("contact", contact);
                FEEDBACKS.add(feedback);
                data.put("id", FEEDBACKS.size());
            }
            return Reply.ok(data);
        });
    }
}
