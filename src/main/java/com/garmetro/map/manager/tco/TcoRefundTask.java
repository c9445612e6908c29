package com.garmetro.map.manager.tco;

import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.CardApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.CardService;
import kr.telvimex.tcohce.Util.ByteUtil;

import okhttp3.Request;

/**
 * Withdraws the whole balance: the card is unloaded online through the card module, then the server
 * refunds the amount to the payer with the reason given.
 */
public class TcoRefundTask extends BaseCardManager {

    public interface RefundCallback {
        void onRefundFinished(String errorMessage, int refundAmount, int newBalance);
    }

    public void start(TCOCard card, final String reason, final RefundCallback callback) {
        CardManager cardManager = CardManager.getInstance();
        if (card == null || cardManager == null) {
            callback.onRefundFinished(CardServiceError.NO_CARD.getErrorMessage(), 0, 0);
            return;
        }
        final int amount = cardManager.getBalance();
        if (amount <= 0) {
            callback.onRefundFinished("无可提现余额", 0, amount);
            return;
        }
        try {
            CardService.requestOnlineRefund(card.getNumber(), amount, new CallbackEvent() {
                @Override
                public void callbackMethod(MESSAGE_TYPE msgType, boolean isSuccess, byte[] result, CardServiceError error) {
                    if (!isSuccess || result == null) {
                        callback.onRefundFinished(error == null || error.getErrorMessage() == null ? "提现失败，请重试" : error.getErrorMessage(), 0, amount);
                        return;
                    }
                    final int newBalance = ByteUtil.ByteArrayToInt(result);
                    CardApi.refundCard(reason, amount - newBalance, new ResultCallback<CKHTTPJsonResponse>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            callback.onRefundFinished(getErrorMessage(e), amount - newBalance, newBalance);
                        }

                        @Override
                        public void onResponse(CKHTTPJsonResponse resp) {
                            callback.onRefundFinished(resp.isRespOK() ? null : getResponseMessage(resp), amount - newBalance, newBalance);
                        }
                    });
                }
            });
        } catch (Exception e) {
            callback.onRefundFinished(getErrorMessage(e), 0, amount);
        }
    }
}
