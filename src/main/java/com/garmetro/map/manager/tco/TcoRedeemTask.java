package com.garmetro.map.manager.tco;

import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.List;

import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.CardService;
import kr.telvimex.tcohce.Util.ByteUtil;

import okhttp3.Request;

/**
 * Loads a redeem code onto the card: the code's amount is charged online onto the card through the
 * card module, then the server is told the code is redeemed with the new balance. When only the
 * server step failed, finishTask repeats it.
 */
public class TcoRedeemTask extends BaseCardManager {

    public interface RedeemCallback {
        void onRedeemSuccess(RedeemCodeStatusEntity.RedeemCodeEntity redeemCode, int balance, int chargeAmount);

        void onRedeemFailed(String errorCode, String message, boolean canRetry);
    }

    private TCOCard card;
    private RedeemCodeStatusEntity.RedeemCodeEntity redeemCode;
    private RedeemCallback callback;
    private int newBalance = -1;

    public void start(TCOCard card, String code, RedeemCallback callback) {
        this.card = card;
        this.callback = callback;
        this.redeemCode = null;
        List<RedeemCodeStatusEntity.RedeemCodeEntity> codes = TCOManager.getRedeemCodes();
        if (codes != null) {
            for (RedeemCodeStatusEntity.RedeemCodeEntity c : codes) {
                if (c.code != null && c.code.equals(code)) redeemCode = c;
            }
        }
        if (card == null || redeemCode == null || redeemCode.amount <= 0) {
            callback.onRedeemFailed("RC-NOCODE", "兑换码无效", false);
            return;
        }
        try {
            CardService.requestOnlineCharge(card.getNumber(), redeemCode.amount, new CallbackEvent() {
                @Override
                public void callbackMethod(MESSAGE_TYPE msgType, boolean isSuccess, byte[] result, CardServiceError error) {
                    if (isSuccess && result != null) {
                        newBalance = ByteUtil.ByteArrayToInt(result);
                        finishTask();
                    } else {
                        TcoRedeemTask.this.callback.onRedeemFailed("RC-" + (error == null ? CardServiceError.FAIL.getErrorCode() : error.getErrorCode()),
                                error == null || error.getErrorMessage() == null ? "充值失败，请重试" : error.getErrorMessage(), false);
                    }
                }
            });
        } catch (Exception e) {
            callback.onRedeemFailed(getErrorCode(e), getErrorMessage(e), false);
        }
    }

    /** Tells the server the code is on the card (after the card was charged). */
    public void finishTask() {
        if (newBalance < 0) return;
        TCOManager.redeemCard(redeemCode.code, newBalance, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onRedeemFailed(getErrorCode(e), getErrorMessage(e), true);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resp) {
                if (resp.isRespOK()) {
                    callback.onRedeemSuccess(redeemCode, newBalance, redeemCode.amount);
                } else {
                    callback.onRedeemFailed(getResponseCode(resp), getResponseMessage(resp), true);
                }
            }
        });
    }
}
