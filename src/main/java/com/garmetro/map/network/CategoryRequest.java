/*
 * Fetches category configuration for an area and city with its own retry loop on top of
 * BaseRequest.get. Each failed attempt is retried after five seconds from a timer thread.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class CategoryRequest {

    /**
     * The callback must not be null, because it is called without a check once retries end.
     */
    public static void getCategoryConfig(Object tag, String area, String city, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("area", area);
        hashMap.put("city", city);
        getWithRetry(tag, AppConstants.URL_GET_CATEGORY_CONFIG, hashMap, 3, resultCallback);
    }

    /**
     * Retries every 5 seconds while retriesLeft > 0, so a start of 3 makes up to four requests. Code "900"
     * is handed over at once without retrying, like success.
     */
    static void getWithRetry(final Object tag, final String url, final HashMap<String, String> hashMap, int retriesLeft, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        BaseRequest.get(tag, url, hashMap, new ResultCallback<CKHTTPJsonResponse>() {

            private void retry() {
                // Each retry creates a new java.util.Timer, and the next attempt is started from
                // that timer's thread, not from the thread that received the callback.
                new Timer().schedule(new TimerTask() {

                    @Override
                    public final void run() {
                        // The same map is reused, so the shared fields added on the first attempt
                        // stay in it.
                        CategoryRequest.getWithRetry(tag, url, hashMap, retriesLeft - 1, resultCallback);
                    }
                }, 5000L);
            }

            @Override
            public final void onError(Request request, Exception exc) {
                if (canRetry()) {
                    retry();
                } else {
                    resultCallback.onError(request, exc);
                }
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                // Example with retriesLeft = 1: code "5" is retried once more, while code "900" or
                // "0" goes straight to the callback.
                if (!response.isRespOK() && !response.code.equals("900") && canRetry()) {
                    retry();
                } else {
                    resultCallback.onResponse(response);
                }
            }

            private boolean canRetry() {
                return retriesLeft > 0;
            }
        });
    }
}
