/*
 * Wraps the card endpoints: info, update, redeem, refund, prepay and finish-pay, status,
 * transaction log and log upload. Each method copies its arguments into a string map and passes
 * it, with the caller's callback, to BaseRequest. No state is kept between calls, and results
 * reach the caller only through that callback.
 */
package com.garmetro.map.network;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashMap;

public final class CardApi {
    public static void getCardInfo(ResultCallback<CKHTTPJsonResponse> resultCallback) {
        // A null params map means the request carries no query parameters of its own.
        BaseRequest.get(AppConstants.API_CARD_INFO, null, resultCallback);
    }

    public static void updateCardInfo(String cardID, String cardName, String flag, String type, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap<String, String> params = new HashMap<>(6);
        params.put("cid", cardID);
        params.put("cn", cardName);
        params.put("flag", flag);
        params.put("type", type);
        BaseRequest.get(AppConstants.API_UPDATE_CARD_INFO, params, resultCallback);
    }

    public static void redeemCard(String code, int money, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("code", code);
        // The amount is sent as its decimal string under "balance", e.g. 500 becomes "500".
        params.put("balance", String.valueOf(money));
        BaseRequest.get(AppConstants.API_REDEEM_CARD, params, resultCallback);
    }

    public static void refundCard(String reason, int money, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap<String, String> params = new HashMap<>(2);
        // A null reason is sent as an empty string so the "reason" key is always present.
        if (reason == null) {
            reason = "";
        }
        params.put("reason", reason);
        params.put("balance", String.valueOf(money));
        BaseRequest.get(AppConstants.API_REFUND_CARD, params, resultCallback);
    }

    public static void reportCardLog(JSONObject logData, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        // This is the only POST in this class; the JSON object is passed as it is, with a null
        // tag.
        BaseRequest.post(null, AppConstants.API_CARD_LOG, logData, resultCallback);
    }

    public static void cardPrepay(String amountLabel, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("pid", amountLabel);
        BaseRequest.get(AppConstants.API_CARD_PREPAY, params, resultCallback);
    }

    public static void cardFinishPay(String prepayId, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("prepay_id", prepayId);
        // Unlike the other card calls, this one uses getWithRetry. It passes 1 and 5000L in the
        // positions where ReportApi passes its retry count and 5000L.
        BaseRequest.getWithRetry(null, AppConstants.API_CARD_FINISH_PAY, params, 1, 5000L, resultCallback);
    }

    public static void getCardStatus(ResultCallback<CKHTTPJsonResponse> resultCallback) {
        BaseRequest.get(AppConstants.API_CARD_STATUS, null, resultCallback);
    }

    public static void getTransLog(String type, int page, ResultCallback<CKHTTPJsonResponse> resultCallback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("type", type);
        params.put("page", String.valueOf(page));
        // Uses the overload with an explicit null tag, where most methods here use the tagless
        // overload.
        BaseRequest.get(null, AppConstants.API_TRANS_LOG, params, resultCallback);
    }
}
