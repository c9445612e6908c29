/*
 * Fetches product pages for a city, optionally near a coordinate, and reports products with
 * automatic retry. reportProduct sends the params held in a ProductRetryState. On an error, a null
 * response or a non-OK response, its callback schedules the same state for another send 10 seconds
 * later. The state's retryCount is shared across those attempts, which limits one report to four
 * sends.
 */
package com.garmetro.map.network;

import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public final class ProductApi {
    public static void getProduct(String cityCode, int page, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("city", cityCode);
        params.put("page", String.valueOf(page));
        BaseRequest.get(AppConstants.API_PRODUCT, params, callback);
    }

    /**
     * Same as getProduct, with coordinates added.
     */
    public static void getNearProduct(String cityCode, double lat, double lng, int page, ResultCallback<CKHTTPJsonResponse> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("city", cityCode);
        params.put("page", String.valueOf(page));
        // Coordinates pass through the same CKUtil formatter that SuggestApi and SurfImageApi use.
        params.put("lat", CKUtil.coordToString(lat));
        params.put("lng", CKUtil.coordToString(lng));
        BaseRequest.get(AppConstants.API_NEAR_PRODUCT, params, callback);
    }

    public static void reportProduct(final ProductRetryState state) {
        BaseRequest.get(AppConstants.API_REPORT_PRODUCT, state.params, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                retryReport(state);
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse resp) {
                // A null response counts as a failure and falls through to the retry.
                if (resp != null) {
                    if (resp.isRespOK()) {
                        return;
                    }
                }
                retryReport(state);
            }

            private void retryReport(ProductRetryState state) {
                // Across failures the counter goes 0→1→2→3. At 3, canRetry is false and the next
                // failure ends the report.
                if (state.canRetry()) {
                    state.retryCount++;
                    final ProductRetryState productRetryState = state;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public final void run() {
                            reportProduct(productRetryState);
                        }
                    }, 10000);
                }
            }
        });
    }

    public static final class ProductRetryState {
        int maxRetries = 3;
        int retryCount = 0;
        /**
         * The same map object is sent on every attempt, so changes the caller makes to it after
         * construction appear in later retries.
         */
        HashMap<String, String> params;

        public ProductRetryState(HashMap<String, String> map) {
            this.params = map;
        }

        final boolean canRetry() {
            return this.retryCount < this.maxRetries;
        }
    }
}
