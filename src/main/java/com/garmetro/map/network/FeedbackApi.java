package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

import okhttp3.Request;

/**
 * The app feedback of FeedBackActivity: posts the suggestion and the contact to the server.
 */
public final class FeedbackApi {

    public static final String API_APP_FEEDBACK = AppConstants.baseUrl + "api/app_feedback";

    public static void reportAppFeedback(String suggestion, String contact, final RichCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("content", suggestion);
        map.put("contact", contact);
        BaseRequest.post(API_APP_FEEDBACK, map, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.complete(false, null);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                boolean isOk = response != null && response.isRespOK();
                if (isOk) {
                    callback.success(response.data);
                }
                callback.complete(isOk, response == null ? null : response.data);
            }
        });
    }
}
