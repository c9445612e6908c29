/*
 * Completes a payment through TCOManager.finishPayment and reduces the reply to one redeem code
 * for the listener. On failure, the listener gets a code and message taken from the exception or
 * from the response, using the BaseCardManager helpers.
 */
package com.garmetro.map.manager.tco;

import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.List;

import okhttp3.Request;

public final class RedeemCodeQueryTask extends BaseCardManager {
    public final void start(String orderId, final RedeemCodeListener listener) {
        TCOManager.finishPayment(orderId, new ResultCallback<CKHTTPJsonResponse>() {

            @Override
            public void onError(Request request, Exception e) {
                listener.onFinishFailed(getErrorCode(e), getErrorMessage(e));
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resp) {
                if (resp.isRespOK()) {
                    // The cast expects "codes" to be a JSONArray; a value of any other non-null
                    // type would throw ClassCastException.
                    JSONArray codeArray = (JSONArray) resp.data.get("codes");
                    List<RedeemCodeStatusEntity.RedeemCodeEntity> entityList = null;
                    RedeemCodeStatusEntity.RedeemCodeEntity entity = null;
                    // A missing or empty array still counts as success and passes a null entity.
                    // If the array holds three codes, only the first is passed on.
                    if (codeArray != null && !codeArray.isEmpty()) {
                        // The array is serialised back to text and parsed again, which gives a
                        // typed list of entities.
                        entityList = JSONArray.parseArray(codeArray.toJSONString(), RedeemCodeStatusEntity.RedeemCodeEntity.class);
                        entity = entityList.get(0);
                    }

                    listener.onFinishSuccess(entity);
                } else {
                    listener.onFinishFailed(getResponseCode(resp), getResponseMessage(resp));
                }
            }
        });
    }

    public interface RedeemCodeListener {
        void onFinishSuccess(RedeemCodeStatusEntity.RedeemCodeEntity entity);
        void onFinishFailed(String code, String message);
    }
}
