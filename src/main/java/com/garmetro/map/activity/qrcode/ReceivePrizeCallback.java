/*
 * Handles the reply to the prize request sent by ActivityActivity.receivePrize. Every outcome
 * hides the activity's progress bar; success logs analytics and reloads the page, and failure
 * shows a toast.
 */
package com.garmetro.map.activity.qrcode;

import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;

import okhttp3.Request;

final class ReceivePrizeCallback extends ResultCallback<CKHTTPJsonResponse> {
    final ActivityActivity activity;

    ReceivePrizeCallback(final ActivityActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onError(Request request, Exception e) {
        CKUtil.logExceptionStacktrace("ResultCallback", e);
        CKUtil.showCenterShortToast(activity, "验证失败，请稍后重试");
        activity.hideProgress();
    }

    @Override
    public final void onResponse(CKHTTPJsonResponse response) {
        activity.hideProgress();
        if (response.isRespOK()) {
            HashMap<String, String> params = new HashMap<>(1);
            // Reads activity.result, which receivePrize checked was non-null before sending the
            // request.
            params.put("prize_id", activity.result.config.prize_id);
            Analytics.onEvent("funnel_wifi_activity_received_prize", params);
            // Reloads so that renderResult shows the received state and the time it was received.
            activity.loadWelfare();
        } else {
            // For this one code the server's message is shown; every other failure, like a
            // transport error, gets the fixed retry text.
            if (response.code.equals("019002")) {
                CKUtil.showCenterShortToast(activity, response.msg);
            } else {
                CKUtil.showCenterShortToast(activity, "验证失败，请稍后重试");
            }
        }
    }
}
